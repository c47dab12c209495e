package callbacks;

/** Picks the TaskRunnable constructor for the menu tap; passed as null. */
public interface MenuCallback
{
}
