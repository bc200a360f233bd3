/*
 * Runnable that calls the injector's reinject when it is scheduled or executed.
 */
package api;

public final class ReinjectTask implements Runnable{
    private ScriptInjector injector;

    public ReinjectTask(ScriptInjector injector){
        this.injector = injector;
    }

    @Override
    public void run() {
        injector.reinject();
    }
}
