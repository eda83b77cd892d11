package Tools;

import Commons.GenericFunctionTools;
import Commons.MyBufferedImage;
import Commons.CommonUtils;
import Commons.ContentReader;
import Commons.ImageLoader;

import ij.ImagePlus;
import ij.plugin.filter.AVI_Writer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Writes an uncompressed 24-bit AVI. Headers go first with frame counts of zero; the file
 * positions of the count fields are kept in chunkOffsets and patched by finishMovie once the real
 * number of frames is known.
 */
public class AviMovieWriter extends GenericFunctionTools
{
    RandomAccessFile aviFile;
    int frameCount = 0;
    int frameWidth, frameHeight, fpsScaled;
    String comment, filePath;
    int writtenFrames;

    /**
     * Entries in order: 0 RIFF size, 1 avih total frames, 2 strh length, 3 movi LIST size, 4 end
     * of frame data (added by finishMovie).
     */
    ArrayList chunkOffsets;
    
    /*
     * writeMovieFromPairs : creates an AVI movie from a list of image/mask pairs
     */
    public void writeMovieFromPairs(ArrayList img_list,ArrayList msk_list, String outputFilePath, int fps, String comment)
    {
	// The first image only sets the frame size and is loaded again inside the loop. An empty list
	// throws here, outside the try.
	BufferedImage firstImage=new ImageLoader().loadImageAndMask((String)img_list.get(0),(String)msk_list.get(0));
	if (firstImage instanceof MyBufferedImage && ((MyBufferedImage)firstImage).is16Bits())firstImage=((MyBufferedImage)firstImage).get8BitsImage();
	try 
	{
	    openMovie(firstImage, outputFilePath, fps, comment);
	    // The loop follows msk_list, so img_list must be at least as long.
	    for (int i = 0; i < msk_list.size(); i++) 
	    {
		// Progress runs from 0 to 99; for example, frame 3 of 10 reports 30.
		fireProgress(i * 100 / msk_list.size());
		// After a cancel the loop stops but finishMovie still runs.
		if (cancel) break;
		BufferedImage bufferedImage;
		bufferedImage = new ImageLoader().loadImageAndMask((String)img_list.get(i),((String)msk_list.get(i)).toString());
		if (bufferedImage instanceof MyBufferedImage && ((MyBufferedImage)bufferedImage).is16Bits()) bufferedImage=((MyBufferedImage)bufferedImage).get8BitsImage();
		addFrame(bufferedImage);
	    }
	    finishMovie();
	} 
	catch (Exception e)
	{
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    e.printStackTrace(pw);
	    String sStackTrace = sw.toString(); // stack trace as a string
	    pw.close();
	    fireError("\nError:\n" + sStackTrace);
	    // The movie file opened by openMovie is released; the frames written so far stay in it.
	    try{if (aviFile != null) aviFile.close();}catch (Exception ex) {}
	}
    }

    /*
     * writeMovie : creates an AVI movie from a list of image files and tags the movie with the given comment
     */
    public void writeMovie(ArrayList img_list, String outputFilePath, int fps, String comment)
    {
	BufferedImage firstImage=new ImageLoader().load((String)img_list.get(0));
	if (firstImage instanceof MyBufferedImage && ((MyBufferedImage)firstImage).is16Bits())firstImage=((MyBufferedImage)firstImage).get8BitsImage();
	try 
	{
	    openMovie(firstImage, outputFilePath, fps, comment);
	    for (int i = 0; i < img_list.size(); i++) 
	    {
		fireProgress(i * 100 / img_list.size());
		if (cancel) break;
		BufferedImage bufferedImage;
		bufferedImage = new ImageLoader().load(((String)img_list.get(i)).toString());
		if (bufferedImage instanceof MyBufferedImage && ((MyBufferedImage)bufferedImage).is16Bits()) bufferedImage=((MyBufferedImage)bufferedImage).get8BitsImage();
		addFrame(bufferedImage);
	    }
	    finishMovie();
	} catch (Exception e)
	{
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    e.printStackTrace(pw);
	    String sStackTrace = sw.toString(); // stack trace as a string
	    pw.close();
	    fireError("\nError:\n" + sStackTrace);
	    // The movie file opened by openMovie is released; the frames written so far stay in it.
	    try{if (aviFile != null) aviFile.close();}catch (Exception ex) {}
	}
    }

    /*
     * deleteFiles : delete a list of files
     */
    public void deleteFiles(ArrayList lst)
    {
	// File.delete reports failure by returning false, which is ignored.
	for (String s:(ArrayList<String>)lst) try{new File(s).delete();}catch (Exception e) {}
    }

    /*
     * openMovie : open a new AVI movie
     */
    public void openMovie(BufferedImage im, String outputFilePath, int fps, String comment)
    {
	createMovie(im.getWidth(), im.getHeight(), outputFilePath, fps, comment);
    }

    /*
     * createMovie : creates the AVI movie file and tags the movie with the given comment
     */
    public void createMovie(int imageWidth, int imageHeight, String outputFilePath, int fps, String comment)
    {
	try
	{
	    // Pairs with the scale of 100 written in the stream header, so rate/scale gives fps; fps 5
	    // gives 500.
	    fpsScaled = fps * 100;
	    this.comment = comment;
	    this.filePath = outputFilePath;
	    // addFrame writes rows without padding, and DIB rows must be a multiple of 4 bytes, so
	    // frameWidth*3 must be one; that holds whenever frameWidth is a multiple of 4.
	    this.frameWidth = CommonUtils.return_next_multiple_of_8(imageWidth);
	    this.frameHeight = CommonUtils.return_next_multiple_of_8(imageHeight);
	    // RandomAccessFile in "rw" mode does not truncate, so an older, longer file would
	    // otherwise leave stale bytes after the new movie.
	    new File(outputFilePath).delete();
	    aviFile = new RandomAccessFile(outputFilePath, "rw");
	    writeAviHeaders();
	} catch (Throwable ex)
	{
	    throw sneakyThrow(ex);
	}
    }

    /*
     * writeAviHeaders : writes the AVI movie headers
     */
    public void writeAviHeaders()
    {
	try
	{
	    chunkOffsets = new ArrayList();
	    // //////////////////////////////////////////////////////
	    // main RIFF header
	    writeFourCC("RIFF");
	    chunkOffsets.add(aviFile.getFilePointer());
	    writeInt32(this.frameWidth * this.frameHeight * 3 * frameCount + 4096 + 24 * frameCount);// FILESIZE
	    writeFourCC("AVI LIST");
	    writeInt32(216);// LIST lenght
	    writeFourCC("hdrlavih");
	    writeInt32(56);
	    // Integer division: fps 5 gives 100000/500 = 200, stored as 200000 microseconds; fps 3
	    // gives 333000. fps 0 throws ArithmeticException.
	    writeInt32((100000 / fpsScaled) * 1000);// us per frame *1000
	    writeInt32((int) ((long) this.frameWidth * this.frameHeight * 3 * fpsScaled / 100));// max bytes per second
	    writeInt32(0);
	    writeInt32(16);// flags
	    chunkOffsets.add(aviFile.getFilePointer());
	    writeInt32(frameCount);// total number of frames
	    writeInt32(0);// initial frame
	    writeInt32(1);// streams in file
	    writeInt32(this.frameWidth * this.frameHeight * 3);// max data buffer size
	    writeInt32(this.frameWidth);
	    writeInt32(this.frameHeight);
	    writeInt32(0);// reserved
	    writeInt32(0);// reserved
	    writeInt32(0);// reserved
	    writeInt32(0);// reserved
	    // //////////////////////////////////////////////////////
	    // stream header
	    writeFourCC("LIST");
	    writeInt32(140);
	    writeFourCC("strlstrh");
	    writeInt32(56);
	    writeFourCC("vidsDIB ");
	    writeInt32(0);// flags
	    writeInt32(0);// priority and language
	    writeInt32(0);// initial frame
	    writeInt32(100);// scale
	    writeInt32(fpsScaled);// rate
	    writeInt32(0);// start
	    chunkOffsets.add(aviFile.getFilePointer());
	    writeInt32(frameCount);// length
	    writeInt32((this.frameWidth * this.frameHeight * 3));// sugest buffer size
	    writeInt32(0);// quality
	    writeInt32(0);// samplesize
	    writeInt32(0);// rec
	    writeInt32(0);// rec
	    // //////////////////////////////////////////////////////
	    // stream format
	    writeFourCC("strf");
	    writeInt32(40);
	    writeInt32(40);
	    writeInt32(this.frameWidth);
	    writeInt32(this.frameHeight);
	    writeInt16(1);
	    writeInt16(24);// BitCount
	    writeInt32(0);// Compression
	    writeInt32(this.frameWidth * this.frameHeight * 3);// 3*ScrWidth*ScrHeight
	    writeInt32(0);// XPelsPerMeter
	    writeInt32(0);// YPelsPerMeter
	    writeInt32(0);// ClrUsed
	    writeInt32(0);// ClrImportant
	    writeFourCC("strn");
	    writeInt32(16);// 16 byte String
	    // Twenty bytes: the 16-byte strn payload, which starts with the "BIP" mark that
	    // patchFrameRate looks for at offset 220, followed by the 4-byte id of the next chunk.
	    writeFourCC("BIP TA creates\0\0JUNK");
	    // //////////////////////////////////////////////////////
	    // JUNK Chunk
	    writeInt32(3840);
	    // The JUNK payload stays 3840 bytes: the comment's bytes are cut there, and a shorter
	    // comment is followed by zero bytes.
	    byte[] commentBytes = comment.getBytes();
	    aviFile.write(commentBytes, 0, Math.min(commentBytes.length, 3840));
	    if (commentBytes.length < 3840)
	    {
		for (int loop = 0; loop < (3840 - commentBytes.length); loop++)
		{
		    aviFile.writeByte(0);
		}
	    }
	    // //////////////////////////////////////////////////////
	    // Data Chunk
	    writeFourCC("LIST");
	    chunkOffsets.add(aviFile.getFilePointer());
	    // The "movi" id, plus an 8-byte header and the pixels for each frame; three 16x8 frames
	    // give 384*3 + 4 + 24 = 1180.
	    writeInt32((this.frameWidth * this.frameHeight * 3 * frameCount + 4 + (frameCount * 8)));
	    writeFourCC("movi");
	} catch (Throwable ex)
	{
	    throw sneakyThrow(ex);
	}
    }

    /*
     * rewriteHeaders : rewrites the frame counts and sizes stored in the headers
     */
    public void rewriteHeaders() 
    {
	try
	{
	    // All counts come from the frames actually added, so a cancelled run still gets headers
	    // matching the frames written.
	    frameCount = writtenFrames;
	    aviFile.seek((long)chunkOffsets.get(0));
	    // The headers up to "movi" and, for each frame, its pixels, its 8-byte header and its
	    // 16-byte index entry, plus the 8-byte idx1 header, less the 8 bytes of "RIFF" and size.
	    writeInt32(this.frameWidth * this.frameHeight * 3 * frameCount + 4096 + 24 * frameCount);// FILESIZE

	    aviFile.seek((long)chunkOffsets.get(1));
	    writeInt32(frameCount);// total number of frames

	    aviFile.seek((long)chunkOffsets.get(2));
	    writeInt32(frameCount);// length

	    aviFile.seek((long)chunkOffsets.get(3));
	    writeInt32((this.frameWidth * this.frameHeight * 3 * frameCount + 4 + (frameCount * 8)));
	    
	    // Back to the end of the frame data so the index is appended after the last frame; this
	    // needs offset 4, which only finishMovie adds.
	    aviFile.seek((long)chunkOffsets.get(4));
	}catch (Throwable ex)
	{
	    throw sneakyThrow(ex);
	}
    }
    
    /*
     * finishMovie : updates the headers, writes the index chunk and closes the file
     */
    public void finishMovie() 
    {
	try
	{
	    // Taken before rewriteHeaders seeks away from the end of the data.
	    chunkOffsets.add(aviFile.getFilePointer());
	    rewriteHeaders();
	    // With no frames, no index chunk is written and the file is closed as it is.
	    if (writtenFrames <= 0) {aviFile.close(); return;}
	    // //////////////////////////////////////////////////////
	    // Index Chunk
	    writeFourCC("idx1");
	    writeInt32(writtenFrames * 16);// 16 byte for frame
	    // Entry 1
	    writeFourCC("00db");
	    writeInt32(16);// AVIIF_KEYFRAME
	    // Offsets are counted from the "movi" id; frame k starts at 4 + k*(frame bytes + 8), e.g.
	    // 4, 396, 788 for 16x8 frames.
	    writeInt32(4);
	    writeInt32((this.frameWidth * this.frameHeight * 3));
	    for (int loop = 1; loop < writtenFrames; loop++)
	    {
		writeFourCC("00db");
		writeInt32(16);// AVIIF_KEYFRAME
		writeInt32(this.frameWidth * this.frameHeight * 3 * loop + 4 + (8 * loop));
		writeInt32((this.frameWidth * this.frameHeight * 3));
	    }
	    aviFile.close();
	} catch (Throwable ex)
	{
	    throw sneakyThrow(ex);
	}
    }

    /*
     * addFrame : add one frame to the AVI movie
     */
    public void addFrame(BufferedImage bi)
    {
	try
	{
	    writeFourCC("00db");
	    writeInt32(this.frameWidth * this.frameHeight * 3);
	    byte[] data = new byte[this.frameWidth * this.frameHeight * 3];
	    int counter = 0;
	    int imageWidth=bi.getWidth(),imageHeight=bi.getHeight();
	    // Shrinks with the aspect ratio kept so the limiting side fits exactly. A 1280x720 image
	    // in a 640x480 frame has ratios 2 and 1.5, so it becomes 640x360 and is then padded.
	    if (imageWidth>this.frameWidth || imageHeight>this.frameHeight)//resize if image is too large
	    {
		double ratioW=(double)imageWidth/this.frameWidth;
		double ratioH=(double)imageHeight/this.frameHeight;
		int outWidth,outHeight;
		if (ratioW<ratioH)//height is the limiting side
		{
		    outWidth=(int)Math.round((1/ratioH)*imageWidth);
		    outHeight=this.frameHeight;
		}
		else//width is the limiting side
		{
		    outHeight=(int)Math.round((1/ratioW)*imageHeight);
		    outWidth=this.frameWidth;
		}
		BufferedImage resizedImage = new MyBufferedImage(outWidth,outHeight,BufferedImage.TYPE_INT_RGB);
		Graphics2D g = resizedImage.createGraphics();
		g.drawImage(bi, 0, 0, outWidth, outHeight,null);
		g.dispose();
		bi=resizedImage;
		imageWidth=bi.getWidth();imageHeight=bi.getHeight();
	    }
	    // Centered; with integer division an odd remainder goes below and to the right. For
	    // example, 640x360 in 640x480 gets a top offset of 60.
	    if (imageWidth != this.frameWidth || imageHeight != this.frameHeight)
	    {
		bi = padToFrameSize(bi);//if image is too small expand it
		imageWidth=bi.getWidth();imageHeight=bi.getHeight();
	    }
	    // Rows go bottom to top and pixels as blue, green, red, the order an uncompressed DIB with
	    // positive height expects.
	    for (int y = imageHeight - 1; y >= 0; y--)
	    {
		for (int x = 0; x < imageWidth; x++)
		{
		    // Each getRGB value is split into its low, middle and high bytes.
		    data[counter++] = (byte) (bi.getRGB(x, y) & 255);
		    data[counter++] = (byte) ((bi.getRGB(x, y) & 65280) >> 8);
		    data[counter++] = (byte) ((bi.getRGB(x, y) & 16711680) >> 16);
		}
	    }
	    aviFile.write(data);
	    writtenFrames++;
	}catch (Throwable ex)
	{
	    throw sneakyThrow(ex);
	}
    }

    public BufferedImage padToFrameSize(BufferedImage image)
    {
	BufferedImage padded = new MyBufferedImage(this.frameWidth, this.frameHeight, BufferedImage.TYPE_INT_RGB);
	int imageWidth=image.getWidth();
	int imageHeight=image.getHeight();
	int offsetX= (this.frameWidth-imageWidth)/2;
	int offsetY= (this.frameHeight-imageHeight)/2;
	Graphics2D g = padded.createGraphics();
	g.drawImage(image, offsetX, offsetY, null);
	g.dispose();
	   return padded;
    }
    
    private void writeFourCC(String fourCC) throws IOException
    {
	aviFile.write(fourCC.getBytes());
    }

    /**
     * Little-endian, as RIFF fields require.
     */
    private void writeInt32(int value) throws IOException
    {
	aviFile.write(value & 0xFF);
	aviFile.write((value >>> 8) & 0xFF);
	aviFile.write((value >>> 16) & 0xFF);
	aviFile.write((value >>> 24) & 0xFF);
    }

    private void writeInt16(int value) throws IOException
    {
	aviFile.write(value & 0xFF);
	aviFile.write((value >>> 8) & 0xFF);
    }

    /*
     * patchFrameRate : rewrites the frame rate of an existing AVI file
     */
    public void patchFrameRate(String outputFilePath, int fps) 
    {
	try
	{
	    // Local copy; the fpsScaled field is left unchanged.
	    int fpsScaled = fps * 100;
	    aviFile = new RandomAccessFile(outputFilePath, "rw");
	    // Only a file with 'B','I','P' at offset 220 is changed. Offsets 32 and 132 are the
	    // microseconds-per-frame and rate fields in the layout writeAviHeaders produces. A missing
	    // file is created empty, and the read throws EOFException.
	    aviFile.seek(220);
	    if (aviFile.readByte() == 'B' && aviFile.readByte() == 'I' && aviFile.readByte() == 'P') // check for "BIP" at offset 220
	    {
		aviFile.seek(32);
		writeInt32((100000 / fpsScaled) * 1000);// us per frame *1000

		aviFile.seek(132);
		writeInt32(fpsScaled);// rate
	    }
	    aviFile.close();
	} catch (Throwable ex)
	{
	    try{aviFile.close();}catch (Exception e) {}
	    throw sneakyThrow(ex);
	}
    }
    
    public void saveWithImageJ(ImagePlus ipl, String outputFilePath, int fps) 
    {
	try
	{
	    AVI_Writer aw = new AVI_Writer();
	    // The writer takes the frame rate from the image's calibration; its last argument is the
	    // JPEG quality, unused with PNG frames.
	    ipl.getCalibration().fps = fps;
	    aw.writeImage(ipl, outputFilePath, AVI_Writer.PNG_COMPRESSION, fps);
	}catch(Exception e)
	{
	    System.out.println("ImageJ could not save the movie");
	    throw sneakyThrow(e);
	}
    }

    public static void main(String [] args)
    {
	String dir="/D/sample_images_PA/trash_test_mem/mini_vide";
	
	ArrayList lst=new ContentReader().readList(dir+"/list.lst");
	

	long t=System.currentTimeMillis();

	new AviMovieWriter().writeMovieFromPairs(lst,lst,dir+"/out.avi", 5, "test");
	
	System.out.println(dir+"/out.avi");

	System.out.println("ellapsed time --> "+ ((double)(System.currentTimeMillis() - t))/1000+"s");
	System.exit(0);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
	// The cast is unchecked, so the original throwable is thrown as is. The RuntimeException
	// return type only lets callers write "throw sneakyThrow(ex)" to end the branch.
	throw (T) thrown;
    }

}
