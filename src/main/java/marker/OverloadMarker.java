package marker;

/** Picks the ListRefreshTask constructor that restores a flashed button; passed as null. */
public interface OverloadMarker
{
}
