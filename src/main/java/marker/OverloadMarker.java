package marker;

/** Picks the UiUpdateTask constructor that restores a flashed button; passed as null. */
public interface OverloadMarker
{
}
