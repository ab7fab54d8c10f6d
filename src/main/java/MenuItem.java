/**
 * One line of a Menu: a single label, or several that the player turns through (a setting).
 */
public final class MenuItem
{
    // the label shown now
    public int          index;

    final String[]      labels;

    public MenuItem(String[] aLabels)
    {
        labels = aLabels;
    }

    public final String getLabel(int aIndex)
    {
        return labels[aIndex];
    }
}
