package api;

public final class G2Closure8 implements Runnable{
    private ScriptInjector injector;

    public G2Closure8(ScriptInjector injector){
        this.injector = injector;
    }

    @Override
    public void run() {
        injector.reinject();
    }
}
