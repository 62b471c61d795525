package ralrarex.android.ui;

/** Thrown by a form to abandon its pass; the game loop goes on. */
public class TaskException extends RuntimeException
{
}
