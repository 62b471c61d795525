package game;

import java.util.Vector;

import ralrarex.android.form.BaseFormManager;

/** The form stack; the top form runs one pass at a time. Forms are made from their ids. */
public class FormManager extends BaseFormManager
{
    /** The id that closes the top form. */
    public static final int CLOSE = -1;

    private static FormManager instance;

    private final Vector<Form> forms = new Vector<Form>();
    private volatile int nextId;

    /** A screen of the game: run() is one pass. */
    public abstract static class Form
    {
        public abstract void run();

        public void refresh()
        {
        }
    }

    public static FormManager getInstance()
    {
        if ( instance == null )
            instance = new FormManager();
        return instance;
    }

    static Form create( int id )
    {
        return id == StartForm.ID ? new StartForm() : null;
    }

    public void push( int id )
    {
        add( create( id ) );
    }

    public void add( Form form )
    {
        forms.addElement( form );
    }

    // CLOSE removes the top form, an id above 0 pushes its form, 0 does nothing.
    public void open( int id )
    {
        if ( id == CLOSE )
            forms.removeElementAt( forms.size() - 1 );
        else if ( id > 0 )
            push( id );
    }

    // Asks for a form to be opened after the current pass; taken (and cleared) by getNextId.
    public void setNextId( int id )
    {
        nextId = id;
    }

    public int getNextId()
    {
        int id = nextId;
        nextId = 0;
        return id;
    }

    public void runCurrent()
    {
        forms.lastElement().run();
    }

    public int size()
    {
        return forms.size();
    }

    public String getName( int i )
    {
        return forms.elementAt( i ).getClass().getSimpleName();
    }

    public void clear()
    {
        forms.removeAllElements();
    }

    // The top form draws itself again.
    public void refresh()
    {
        if ( !forms.isEmpty() )
            forms.lastElement().refresh();
    }

    @Override
    public void onSurfaceChanged()
    {
        refresh();
    }
}
