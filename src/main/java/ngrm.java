import java.util.Hashtable;

// the game's resources: image name to java.awt.Image, filled from the game file
public class ngrm
{
    /**
     * Keyed by the name in the game file; a repeated name replaces the earlier image.
     */
    public Hashtable resources = new Hashtable();
}
