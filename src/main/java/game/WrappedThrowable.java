package game;

/** A form that shows a Throwable until it is dismissed, then leaves the stack at once. */
public class WrappedThrowable extends StartForm
{
    private final Throwable throwable;

    public WrappedThrowable( Throwable throwable )
    {
        this.throwable = throwable;
    }

    @Override
    protected String[] contents()
    {
        return new String[] { String.valueOf( throwable ), "", "OK" };
    }

    @Override
    protected void close()
    {
        FormManager.getInstance().open( FormManager.CLOSE );
    }
}
