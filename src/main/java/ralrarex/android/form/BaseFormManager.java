package ralrarex.android.form;

/** The app's form manager as the engine sees it. */
public abstract class BaseFormManager
{
    public abstract void onSurfaceChanged();
}
