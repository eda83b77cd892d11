package Commons;

/**
 * Image list reader; the parsing lives in ListFileReader.
 */
public class ContentReader extends ListFileReader {
}
