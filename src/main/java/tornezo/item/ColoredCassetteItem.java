package tornezo.item;

/**
 * A dyeable cassette. The client tints it by its DYED_COLOR; otherwise it is a plain cassette.
 */
public class ColoredCassetteItem extends CassetteItem {
    public ColoredCassetteItem(Properties props) { super(props); }
}
