package tags;

/** The activity's menu path: the same constructor choice as MenuCallback. */
public interface ActivityMarker extends callbacks.MenuCallback
{
}
