/**
 * A rectangle: a view on the screen (the map, a movie, a popup's screen) or a frame of a sprite
 * sheet.
 */
public final class Screen {
   /**
    * Pixels. For a frame, x and y are its place in the sheet's image.
    */
   public int x;
   public int y;
   public int width;
   public int height;

   public Screen(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }
}
