/*
 * Randomly jitters bright pixels in place. For each position whose 2x2 block to the lower right
 * contains no black pixel, one of the four block pixels is picked and moved into a randomly chosen
 * black 4-neighbour, which leaves black behind. If none of its neighbours is black, nothing moves.
 * The random source is seeded from the current time.
 */
package obfuscated;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Random;

public class PixelShuffler {
    private Random r = null;
    public PixelShuffler(){
	r = new Random(System.currentTimeMillis());
    }
    
    public BufferedImage jitterPixels(BufferedImage img){
	int w = img.getWidth();
	int h = img.getHeight();
	// The bounds w-2 and h-2 keep every read in range: with w=10, x runs from 1 to 7, a chosen
	// pixel's x is at most 8, and its right neighbour is at most 9. Starting at x>=1 keeps the
	// left neighbour at 0 or more.
	for(int x=1;x<w-2;x++){
	    for(int y=1;y<h-2;y++){
		if((img.getRGB(x, y)&0x00FFFFFF)==0){
		    continue;
		}
		ArrayList plCoord = new ArrayList();
		plCoord.add(new Point(x,y));		
		// Any black pixel in the block skips this position, so only fully non-black blocks move a
		// pixel.
		if((img.getRGB(x+1, y)&0x00FFFFFF)==0){
		    continue;
		}else{		    
		    plCoord.add(new Point(x+1,y));
		}
		if((img.getRGB(x+1, y+1)&0x00FFFFFF)==0){
		    continue;
		}else{		    
		    plCoord.add(new Point(x+1,y+1));
		}
		if((img.getRGB(x, y+1)&0x00FFFFFF)==0){
		    continue;
		}else{		    
		    plCoord.add(new Point(x,y+1));
		}
		// move a random pixel of the filled 2x2 block to a random empty neighbour
		Point p = (Point)plCoord.get(r.nextInt(plCoord.size()));
		ArrayList direction = new ArrayList();
		direction.add(0);
		direction.add(1);
		direction.add(2);
		direction.add(3);		
		moved:
		do{
		    Integer dir = (Integer)direction.get(r.nextInt(direction.size()));
		    // dir is an Integer, so this removes that value rather than an index, and each
		    // direction is tried at most once.
		    direction.remove(dir);
		    switch(dir){
			case 0:
			    if((img.getRGB(p.x-1,p.y)&0x00FFFFFF)==0){
				img.setRGB(p.x-1,p.y,img.getRGB(p.x, p.y));
				img.setRGB(p.x, p.y,0);
				break moved;
			    }
			    break;
			case 1:
			    if((img.getRGB(p.x,p.y-1)&0x00FFFFFF)==0){
				img.setRGB(p.x,p.y-1,img.getRGB(p.x, p.y));
				img.setRGB(p.x, p.y,0);
				break moved;
			    }
			    break;
			case 2:	
			    if((img.getRGB(p.x,p.y+1)&0x00FFFFFF)==0){
				img.setRGB(p.x,p.y+1,img.getRGB(p.x, p.y));
				img.setRGB(p.x, p.y,0);
				break moved;
			    }
			    break;
			case 3:
			    if((img.getRGB(p.x+1,p.y)&0x00FFFFFF)==0){
				img.setRGB(p.x+1,p.y,img.getRGB(p.x, p.y));
				img.setRGB(p.x, p.y,0);
				break moved;
			    }
			    break;
		    }
		}while(!direction.isEmpty());
	    }	    
	}
	return img;
    }
    
    public static void main(String[] args) {
	
    }
    
}
