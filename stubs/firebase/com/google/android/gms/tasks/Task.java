// Stand-in for Google Play services' Task: a result or a failure that is already known when the listeners are added.
package com.google.android.gms.tasks;

public final class Task<T> {
  public interface OnSuccessListener<T>{void onSuccess(T result);}
  public interface OnFailureListener{void onFailure(Exception e);}
  private final T result; private final Exception failure;
  public Task(T result,Exception failure){this.result=result;this.failure=failure;}
  public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener){if(failure==null)listener.onSuccess(result);return this;}
  public Task<T> addOnFailureListener(OnFailureListener listener){if(failure!=null)listener.onFailure(failure);return this;}
}
