package callbacks;

/** Picks the TaskRunnable constructor that reloads a page cell; passed as null. */
public interface PageCallback
{
}
