package tags;

/** The cancel path of a page cell: the same constructor choice as PageCallback. */
public interface CancelMarker extends callbacks.PageCallback
{
}
