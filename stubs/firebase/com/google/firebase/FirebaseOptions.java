// Stand-in for Firebase's client options: the application id and API key are required.
package com.google.firebase;

public final class FirebaseOptions {
  private FirebaseOptions(){}
  public static final class Builder {
    private String applicationId="", apiKey="";
    public Builder setApplicationId(String value){applicationId=value;return this;}
    public Builder setApiKey(String value){apiKey=value;return this;}
    public Builder setGcmSenderId(String value){return this;}
    public Builder setProjectId(String value){return this;}
    public FirebaseOptions build(){if(applicationId.isEmpty()||apiKey.isEmpty())throw new IllegalStateException("ApplicationId and ApiKey must be set");return new FirebaseOptions();}
  }
}
