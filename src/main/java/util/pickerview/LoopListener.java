package util.pickerview;

/**
 * Told the index of the item that a LoopView settles on.
 */
public interface LoopListener {
    void onItemSelected(int index);
}
