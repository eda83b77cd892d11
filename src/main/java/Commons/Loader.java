package Commons;

/** Same as ImageLoader (load). */
public class Loader extends ImageLoader {
}
