/*
 * Callbacks reporting a task's start, percent progress, outcome, cancellation and messages.
 */
package elbelor.etc;

public interface ProgressListener {
    public void beg();
    public boolean run(double percent);
    public void succeeded(Object obj);
    public void failed(String s);
    public void cancelled();
    public void information(String s);
}
