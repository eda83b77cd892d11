package Commons;

/** Same as ImageLoader (load, loadObject). */
public class FileLoader extends ImageLoader {
}
