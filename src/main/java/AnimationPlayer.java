import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One named clip of a movie or animation file; the static members keep the loaded files.
 *
 * A file is plain text: "image name.png" names the image of the clips that follow, "clip name"
 * starts a clip, "frame x y width height ms" adds a frame (a rectangle of the image and how long
 * it shows), "meta text" a metadata string and "cue ms data" a cue.
 */
public final class AnimationPlayer {
   // File name -> Hashtable of clip name -> AnimationPlayer
   private static Hashtable files = new Hashtable();
   private final SpriteSheet sheet;
   private int[] frameTimes = new int[0];
   private int duration = 0;
   private String[] metadata = new String[0];
   private int[] cueTimes = new int[0];
   private String[] cueData = new String[0];

   private AnimationPlayer(String image) {
      this.sheet = new SpriteSheet(image);
   }

   private static void load(String file) {
      // Each file is read once; a second call keeps the clips already loaded.
      if (files.get(file) != null) {
         return;
      }

      Hashtable clips = new Hashtable();
      String[] lines = StringTable.readLines(file);
      String image = null;
      AnimationPlayer clip = null;
      Vector frames = new Vector();
      Vector times = new Vector();
      Vector meta = new Vector();
      Vector cues = new Vector();
      Vector data = new Vector();
      for (int i = 0; i < lines.length; ++i) {
         String line = lines[i];
         // Frame, meta and cue lines before the first "clip" line are not dropped: they go to the
         // first clip together with its own lines.
         if (line.startsWith("clip ")) {
            if (clip != null) {
               // The finished clip must take its lines before the new clip starts collecting into
               // the same vectors.
               clip.take(frames, times, meta, cues, data);
            }

            // The clip uses the image named last before its "clip" line.
            clip = new AnimationPlayer(image);
            // A repeated clip name replaces the earlier clip in this file's table.
            clips.put(line.substring(5), clip);
         } else if (line.startsWith("image ")) {
            image = line.substring(6);
         } else if (line.startsWith("frame ")) {
            // Reading starts after "frame "; the line must hold five numbers.
            int[] frame = StringTable.parseInts(line, 6);
            frames.addElement(new Screen(frame[0], frame[1], frame[2], frame[3]));
            times.addElement(new Integer(frame[4]));
         } else if (line.startsWith("meta ")) {
            meta.addElement(line.substring(5));
         } else if (line.startsWith("cue ")) {
            // The cue time ends at the first space after "cue "; the data is the rest of the line,
            // spaces kept: "cue 500 shake 3" gives 500 and "shake 3".
            int dataStart = line.indexOf(' ', 4);
            cues.addElement(Integer.valueOf(line.substring(4, dataStart)));
            data.addElement(line.substring(dataStart + 1));
         }
      }

      // The last clip has no following "clip" line, so it takes what remains at the end of the
      // file.
      if (clip != null) {
         clip.take(frames, times, meta, cues, data);
      }

      files.put(file, clips);
   }

   /**
    * Takes the frames, metadata and cues read for this clip and empties the vectors for the next.
    */
   private void take(Vector frames, Vector times, Vector meta, Vector cues, Vector data) {
      this.sheet.frames = new Screen[frames.size()];
      frames.copyInto(this.sheet.frames);
      this.frameTimes = StringTable.toInts(times);
      // The duration is the sum of the frame times: 100, 100 and 200 give 400. A clip with no
      // frames keeps 0, and draw skips it.
      for (int f = 0; f < this.frameTimes.length; ++f) {
         this.duration += this.frameTimes[f];
      }

      this.metadata = new String[meta.size()];
      meta.copyInto(this.metadata);
      this.cueTimes = StringTable.toInts(cues);
      this.cueData = new String[data.size()];
      data.copyInto(this.cueData);
      // The vectors are shared by every clip of the file, so they are emptied for the next one.
      frames.removeAllElements();
      times.removeAllElements();
      meta.removeAllElements();
      cues.removeAllElements();
      data.removeAllElements();
   }

   public static void loadMovie(String file) {
      load(file);
   }

   public static void loadAnimation(String file) {
      load(file);
   }

   public static AnimationPlayer find(String file, String name) {
      Hashtable clips = (Hashtable)files.get(file);
      return clips == null ? null : (AnimationPlayer)clips.get(name);
   }

   public final int getDuration() {
      return this.duration;
   }

   /**
    * Returns the clip's own array. Its entries pair by index with getCueData.
    */
   public static int[] getCueTimes(AnimationPlayer clip) {
      return clip.cueTimes;
   }

   public static String[] getCueData(AnimationPlayer clip) {
      return clip.cueData;
   }

   /**
    * A new copy at each call, so that the caller may change its strings.
    */
   public static String[] getMetadata(AnimationPlayer clip) {
      String[] copy = new String[clip.metadata.length];
      System.arraycopy(clip.metadata, 0, copy, 0, copy.length);
      return copy;
   }

   /**
    * Sets up the movie view of the given size and loads the images of the named movie.
    */
   public static void prepareScene(String name, int width, int height) {
      ViewportController.width = width;
      ViewportController.height = height;
      // Every loaded file is searched, and the image of each clip of that name is loaded.
      for (Enumeration e = files.elements(); e.hasMoreElements();) {
         AnimationPlayer clip = (AnimationPlayer)((Hashtable)e.nextElement()).get(name);
         if (clip != null) {
            UiRenderer.loadImage(clip.sheet.name);
         }
      }
   }

   /**
    * The movie starts at time: its view shows that moment until the game time moves on.
    */
   public static void startMovie(String file, String name, long time) {
      // Only the shown time is set. A centred draw keeps showing this moment while the view is
      // paused.
      ViewportController.shownTime = time;
   }

   /**
    * Draws the frame of the clip at time - start. A looping clip stands with its bottom centre on
    * x, y; a centred one is a movie, drawn centred in its view at x, y only while the view is
    * active, played once and holding its last frame.
    */
   public static void draw(Graphics g, String name, String file, boolean flipped, int x, int y, long time, long start, boolean loops, boolean centred) {
      AnimationPlayer clip = find(file, name);
      // A zero duration is checked first so that the modulo below never divides by zero.
      if (clip == null || clip.duration == 0 || (centred && !ViewportController.active)) {
         return;
      }

      if (centred) {
         // While the view is paused, the movie holds the time it last showed.
         if (!ViewportController.paused) {
            ViewportController.shownTime = time;
         }

         time = ViewportController.shownTime;
      }

      long t = time - start;
      if (loops) {
         // A clip that does not loop lets t run past its duration. The walk below then stops on
         // the last frame, which it holds. A t below zero, as before start, gives frame 0.
         t %= clip.duration;
      }

      int frame = 0;
      // Frame times are subtracted in turn: with times 100, 100 and 200, t = 250 gives frame 2.
      while (frame < clip.frameTimes.length - 1 && t >= clip.frameTimes[frame]) {
         t -= clip.frameTimes[frame++];
      }

      Screen f = clip.sheet.frames[frame];
      // The image is looked up at every draw, so it is loaded again after releaseImages.
      clip.sheet.image = UiRenderer.loadImage(clip.sheet.name);
      if (centred) {
         // The frame is centred on x, y and clipped to the view, which is centred on the same
         // point.
         UiRenderer.drawFrameClipped(g, clip.sheet, frame, flipped, x - f.width / 2, y - f.height / 2, x - ViewportController.width / 2, y - ViewportController.height / 2, ViewportController.width, ViewportController.height);
      } else {
         UiRenderer.drawFrame(g, clip.sheet, frame, flipped, x - f.width / 2, y - f.height);
      }
   }

   public static void releaseAnimations() {
      files = new Hashtable();
   }

   public static void releaseImages() {
      UiRenderer.images.clear();
   }

   public static void releaseImage(String name) {
      UiRenderer.images.remove(name);
   }
}
