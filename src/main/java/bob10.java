// a number sent along a link
public class bob10 extends bob
{
    /**
     * Receivers get it as the w argument of handleEv and read it by casting.
     */
    public double value;
}
