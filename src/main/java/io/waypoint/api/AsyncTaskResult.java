/*
 * Carries a boolean outcome together with an optional exception. The one-argument constructor
 * leaves the exception null, and both values can be replaced through setters.
 */
package io.waypoint.api;

public class AsyncTaskResult {
    private boolean _result;
    private Exception _exception;

    public AsyncTaskResult(boolean result) {
        this(result, null);
    }

    public AsyncTaskResult(boolean result, Exception exception) {
        this._result = result;
        this._exception = exception;
    }

    public boolean getResult() {
        return _result;
    }

    public void setResult(boolean result) {
        _result = result;
    }

    public Exception getException() {
        return _exception;
    }

    public void setException(Exception exception) {
        this._exception = exception;
    }

}
