import javax.microedition.lcdui.Image;

/**
 * One image of a sprite object file and the frames cut from it; the frame number is the index.
 * The image is loaded only while the sheet has users (see UiRenderer.acquire).
 */
public final class SpriteSheet {
   /**
    * The image's resource name, used to load it.
    */
   public final String name;
   public Screen[] frames = new Screen[0];
   // For a font, the character that each frame draws, in frame order; otherwise null
   public String chars = null;
   public Image image = null;
   /**
    * acquire loads the image when this goes from 0 to 1; release drops it when it falls to 0.
    */
   public int users = 0;

   public SpriteSheet(String name) {
      this.name = name;
   }
}
