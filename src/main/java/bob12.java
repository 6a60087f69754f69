// a text sent along a link
public class bob12 extends bob
{
    /**
     * Receivers get it as the w argument of handleEv and read it by casting.
     */
    public String value;
}
