/*
 * Segments an image into regions separated by one-pixel white edges, using a watershed flood that
 * runs level by level. Pixels are bucketed by channel value, and each level's pixels are marked
 * unvisited. Labels then spread from labelled neighbours through a FIFO queue, and a pixel where
 * two labels meet becomes an edge. segmentWithSeeds is the core: without seeds, floodLabel starts
 * new labels on the pixels of each level that were not reached; with seeds, labels come only from
 * the points moved by snapSeedsToMinima. The other public methods chain blurs, watershed runs,
 * corrections, mask votes and seed collection, feeding each result's black regions back as seeds
 * for the next pass. The batch methods load files, segment them, queue save tasks, report progress
 * and stop on the inherited cancel flag.
 */
package obfuscated;

import Commons.GenericFunctionTools;
import Commons.ImageColors;
import Commons.Loader;
import Commons.MyBufferedImage;
import Commons.CommonUtils;
import Commons.ChannelUtils;
import Commons.ImageSaveTask;
import Commons.ImageSaver;

import MyShapes.MyPoint2D;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * The progress and cancel fields, verbose_mode and the callable and batch helpers used below are
 * inherited from GenericFunctionTools. Instances declare no fields of their own, so the pipelines
 * freely create extra segmenters.
 */
public class WatershedSegmenter extends GenericFunctionTools {
	
	public WatershedSegmenter() {
	}
	/**
	 * Stores the varargs through setCallableParameters so that call() can read them from
	 * callableParameters.
	 */
	public WatershedSegmenter(Object ... parameters){
		setCallableParameters(parameters);
	}
	
	@Override
	public Object call() {
		if (callableParameters.length==5){
			
		}
		if (callableParameters.length==1){
			
		}
		return super.call();
	}
	
	/**
	 * In the labels array, UNVISITED marks a pixel of the current level that is waiting for a
	 * label. WHITE_RGB is both the edge value and, in propagateLabels, the mark for a pixel
	 * already in the queue. Real labels are positive values other than WHITE_RGB, which is why
	 * every label test checks both conditions.
	 */
	public static final int	FOUR_NEIGHBOURS=4,
								EIGHT_NEIGHBOURS=8,
								SIX_NEIGHBOURS=6,
								TWENTY_SIX_NEIGHBOURS=26,
								MAX_16_BIT=65535,
								MAX_8_BIT=255,
								UNVISITED= -2,
								WHITE_RGB=0x00ffffff;
								

	/**
	 * Chooses the working image by input kind: a 16-bit MyBufferedImage yields its 8-bit image,
	 * dimension 3 goes through RGB2Grey, and any other dimension keeps the pixels as they are.
	 * segmentWithSeeds later writes its edge map into the returned image.
	 */
	public static BufferedImage prepareImage(BufferedImage bimg,int dimension){
		BufferedImage b8img;
		//Get an 8-bit version of the image array
		if (bimg instanceof MyBufferedImage && (((MyBufferedImage) bimg).is16Bits())){
			b8img=CommonUtils.copyImg(((MyBufferedImage)bimg).get8BitsImage());
		}
		else if (dimension==3){
			b8img=ImageColors.RGB2Grey(bimg);
		}
		else{
			b8img=CommonUtils.copyImg(bimg);
		}
		return b8img;
	}
	/**
	 * Sorts the interior pixels by channel value, counting-sort style. A first pass counts each
	 * level and tracks the lowest one. The bucket arrays are sized from those counts, and a second
	 * pass writes x into bucket[p][0] and y into bucket[p][1] at the next free slot. The one-pixel
	 * frame is skipped, so every bucketed pixel has all eight neighbours inside the image. For
	 * example, three interior pixels of value 40 give arrays of length 3 at bucket[40].
	 */
	private int bucketPixelsByLevel(BufferedImage b8img,
			int width, 
			int height, 
			int current_lvl, 
			int nblevels,
			int right_shifts,
			int channel_mask,
			 int[][][] bucket){
		// val holds one count per level; values at or above nblevels are left out of both the
		// counts and the minimum.
		int[] val = new int[nblevels];
		for (int i=1;i<width-1;i++){
			for (int j=1;j<height-1;j++){
				int p = (b8img.getRGB(i, j)>>right_shifts)&channel_mask;
				if (p<nblevels){
					val[p]++;
					current_lvl=(current_lvl<p)?current_lvl:p;
				}
			}
		}
		// inc is the per-level write cursor for the second pass, and bth walks the levels in step
		// with val, so bucket[k] gets exactly val[k] slots.
		int[] inc = new int[nblevels];
		int bth=0;
		for (int n:val){
			bucket[bth][0]=new int[n];
			bucket[bth][1]=new int[n];
			bth++;
		}
		for (int i=1;i<width-1;i++){
			for (int j=1;j<height-1;j++){
				int p =(b8img.getRGB(i, j)>>right_shifts)&channel_mask;
				int lvlinc=inc[p];
				inc[p]++;
				//the point is stored in the bucket of its gray level
				bucket[p][0][lvlinc]=i;
				bucket[p][1][lvlinc]=j;
			}
		}
		// The lowest level holding an interior pixel, or the value passed in when the image has no
		// interior (width or height below 3).
		return current_lvl;
	}
	/**
	 * Copies the labels around index into neighcut in a fixed slot order: up, left, right, down,
	 * then the diagonals for eight-connectivity. offsetFourWay and offsetEightWay decode the same
	 * slot numbers back into offsets, so the two orders must stay in step. No bounds are checked,
	 * so index must not lie on the image frame.
	 */
	private void gatherNeighbours(int[] neighcut, int[] labels, int index, int width, int connectivity){
		neighcut[0]=labels[index-width];//Above point
		neighcut[1]=labels[index-1];//Left point
		neighcut[2]=labels[index+1];//Right point
		neighcut[3]=labels[index+width];//Bottom point
		if (connectivity==EIGHT_NEIGHBOURS){
			neighcut[4]=labels[index-1-width];
			neighcut[5]=labels[index-1+width];
			neighcut[6]=labels[index+1+width];
			neighcut[7]=labels[index+1-width];
		}
	}
	
	/**
	 * Stops at the first hit. A positive label other than WHITE_RGB always counts, and UNVISITED
	 * counts only when searching_for_seed is set. Zero slots never count: frame pixels, unseeded
	 * pixels whose level has not come up, and the spare last slot of the array.
	 */
	public boolean hasLabelledNeighbour(int[] neighbourhood, boolean searching_for_seed){
		for (int ne:neighbourhood){
			if (searching_for_seed && ne==UNVISITED){
				return true;
			}
			else if (ne>0 && ne!=WHITE_RGB){
				return true;
			}
		}
		return false;
	}
	/**
	 * Used only in unseeded mode, after propagateLabels has drained the level. Each pixel of the
	 * level still UNVISITED opens a new label, which spreads breadth-first through the UNVISITED
	 * pixels connected to it. A pixel that touches a different label becomes an edge. Returns the
	 * last label handed out, so numbering carries across levels; starting from 1, the first basin
	 * gets 2.
	 */
	public int floodLabel(int[] xys,int[] yys, int[] labels, int width, int highest_label, ArrayDeque stack, 
			int[] neighcut, int connectivity, boolean compute_per_label_distribution, HashMap<Integer, Integer> seed_distri, HashMap<Point,Point[]> seed_border_distri){
		for (int idx=0;idx<xys.length;idx++){
			int i=xys[idx],j=yys[idx];
			int index=j*width+i;
			// Pixels labelled earlier, by propagation or by an earlier flood in this call, are
			// skipped, so each plateau is opened once.
			if (labels[index]==UNVISITED){
				highest_label++;
				labels[index]=highest_label;
				if (compute_per_label_distribution){
					if (!seed_distri.containsKey(highest_label)) seed_distri.put(highest_label, 0);
					seed_distri.put(highest_label, seed_distri.get(highest_label)+1);
				}
				stack.add(new Point(i,j));
				// The shared queue is empty on entry because propagateLabels only returns once it
				// is empty.
				while (!stack.isEmpty()){
					Point p=(Point)stack.removeFirst();
					int pcus=p.x;int qcus=p.y;
					int cindex=qcus*width+pcus;
					//Gather neighbours
					gatherNeighbours(neighcut, labels, cindex, width, connectivity);
					//current label
					int current_label=labels[cindex];
					// current_label is read again for each popped pixel. Once it turns to
					// WHITE_RGB below, the remaining slots of that pixel stop spreading the label.
					for (int neighbourhood_indice=0;neighbourhood_indice<connectivity;neighbourhood_indice++){
						int current_value = neighcut[neighbourhood_indice];
						// An UNVISITED neighbour gets the label at once and is queued, so it
						// cannot be queued twice. The slot is decoded into an offset; with
						// four-connectivity, for example, slot 2 is (+1,0).
						if (current_value==UNVISITED){
							//If we're not on edge
							if (current_label!=WHITE_RGB){
								//Compute the next point
								Point next_point = null;
								switch (connectivity){
									case FOUR_NEIGHBOURS:{
										next_point=offsetFourWay(neighbourhood_indice);
										break;
									}
									case EIGHT_NEIGHBOURS:{
										next_point=offsetEightWay(neighbourhood_indice);
										break;
									}
								}
								//Color the neighbouring pixel with the current label
								labels[pcus+next_point.x+(qcus+next_point.y)*width]=current_label;
								//Increase the number of pixels attributed to this label
								if (compute_per_label_distribution) seed_distri.put(current_label, seed_distri.get(current_label)+1);
								
								//Queue the neighbour
								stack.add(new Point(pcus+next_point.x,qcus+next_point.y));
							}
						}
						//Here we have 4 distinct cases: 1)We are bordering a labelled zone, 2) We are bordering un-visited zones, 3)loss (we are creating an edge), 
						//								 			4) We have all our neighbours in the same label - do nothing !
						else if (current_value>0 && current_value!=WHITE_RGB){
							//Case 1 : we are bordering a labelled zone
							if (current_value!=current_label) {
								//we're creating a border
								labels[cindex]=WHITE_RGB;
								// The first time two labels meet, an entry is stored under
								// (smaller, larger) — labels 9 and 4 give (4,9) — holding both
								// labels' pixel counts at that moment and this edge pixel's
								// position. Later meetings of the same pair keep the first entry.
								if (compute_per_label_distribution){
									Point seed_lbl;
									if (current_value<current_label){
										seed_lbl=new Point(current_value,current_label);
									}
									else{
										seed_lbl=new Point(current_label,current_value);
									}
									if (!seed_border_distri.containsKey(seed_lbl)){
										
										seed_border_distri.put(seed_lbl, new Point[]{new Point(seed_distri.get(seed_lbl.x),seed_distri.get(seed_lbl.y)),new Point(pcus,qcus)});
									}
								}
								// This pixel is now an edge and must not pass a label to the slots
								// still to be checked.
								current_label=WHITE_RGB;
							}
						}
					}
				}
			}
		}
		return highest_label;
	}
	/**
	 * Drains the queue breadth-first. Each popped pixel takes the label of its first labelled
	 * neighbour in slot order and becomes an edge if a later slot carries a different label. Its
	 * own earlier value is not read, and it is left alone only when no neighbour is labelled.
	 * UNVISITED neighbours are set to WHITE_RGB and queued. Example (four-connectivity): up=5,
	 * left=UNVISITED, right=7, down=0 gives the pixel label 5, queues the left pixel, then turns
	 * the pixel into an edge on seeing 7.
	 */
	private void propagateLabels(ArrayDeque stack,
			int width, 
			int connectivity, 
			int[] neighcut,
			int[] labels, 
			boolean compute_per_label_distribution, 
			HashMap<Integer, Integer> seed_distri,
			 HashMap<Point,Point[]> seed_border_distri,
			 boolean searching_for_seed){
		while (!stack.isEmpty()){
			Point p=(Point)stack.removeFirst();
			int pcus=p.x;int qcus=p.y;
			int index=qcus*width+pcus;
			//Gather neighbours
			gatherNeighbours(neighcut, labels, index, width, connectivity);
			//current label
			int current_label=0;
			for (int neighbourhood_indice=0;neighbourhood_indice<neighcut.length;neighbourhood_indice++){
				int current_value = neighcut[neighbourhood_indice];
				//Here we have 4 distinct cases: 1)We are bordering a labelled zone, 2) We are bordering un-visited zones, 3)loss (we are creating an edge), 
				//								 4) We have all our neighbours in the same label - do nothing !
				
				//Case 1 : we are bordering a labelled zone
				if (current_value>0 && current_value!=WHITE_RGB){
					// A second, different label means the pixel lies between two basins. It
					// becomes an edge but keeps comparing against the first label.
					if (current_label!=0){
						if (current_label!=current_value){
							//we're creating a border
							labels[index]=WHITE_RGB;
							if (compute_per_label_distribution){
								Point seed_lbl;
								if (current_value<current_label){
									seed_lbl=new Point(current_value,current_label);
								}
								else{
									seed_lbl=new Point(current_label,current_value);
								}
								if (!seed_border_distri.containsKey(seed_lbl)){
									
									seed_border_distri.put(seed_lbl, new Point[]{new Point(seed_distri.get(seed_lbl.x),seed_distri.get(seed_lbl.y)),new Point(pcus,qcus)});
								}
							}
						}
					}
					else{
						// First labelled neighbour: the pixel adopts its label, and one more pixel
						// is counted for that label.
						current_label=current_value;
						labels[index]=current_label;
						if (compute_per_label_distribution)seed_distri.put(current_label, seed_distri.get(current_label)+1);
					}
				}			
				//Case 2 : Figure out direction and how to index properly
				else if (current_value==UNVISITED){
					Point next_point;
					switch (connectivity){
						case EIGHT_NEIGHBOURS:{
							next_point=offsetEightWay(neighbourhood_indice);
							break;
						}
						default:{
							next_point=offsetFourWay(neighbourhood_indice);
						}
					}
					// Setting WHITE_RGB before the pixel is popped hides it from the UNVISITED
					// test, so it is queued once, and keeps it from counting as a labelled
					// neighbour. When popped, it takes a label only if a labelled neighbour is
					// present then.
					labels[pcus+next_point.x+(qcus+next_point.y)*width]=WHITE_RGB;
					//Queue the neighbour
					stack.add(new Point(pcus+next_point.x,qcus+next_point.y));
				}
			}
		}
	}

	/**
	 * Edits the caller's seed list in place and returns false only for a null or empty list. Seeds
	 * on the one-pixel frame are dropped, because labelling later reads every neighbour of a seed.
	 * If all seeds are dropped, the list ends empty but true is still returned.
	 */
	public boolean snapSeedsToMinima(ArrayList<Point> seeds, int width, int height, BufferedImage b8image, int seeds_fusion_dist, int right_shifts, int channel_mask){
		//Transform the seed array
		if (seeds!=null && !seeds.isEmpty()){
			ArrayList<Point> seeds2=new ArrayList<Point>();
			for (Point seed:seeds){
				if (seed.x<1 || seed.y<1 || seed.x>width-2 || seed.y>height-2){
					continue;
				}
				seeds2.add(seed);
			}
			seeds.clear();
			seeds.addAll(seeds2);
			//seed snapping to minimum
			//SHIFT the seeds to their darkest pixels.
			if (seeds_fusion_dist==0){
				return true;
			}
			// The window is half-open: with seeds_fusion_dist 4 and a seed at (10,10), a and b run
			// from 8 to 11. A pixel is skipped when a or b is below 1, a is at least width-2, or b
			// is at least height-2. Only a strictly darker value moves the seed, so the first
			// minimum found wins, and two seeds may end up on one pixel.
			for (int i=0;i<seeds.size();i++){
				Point p = seeds.get(i);
				int x=p.x;int y=p.y;
				int minval=(b8image.getRGB(x,y)>>right_shifts)&channel_mask;
				for (int a=x-seeds_fusion_dist/2;a<x+seeds_fusion_dist/2;a++){
					for (int b=y-seeds_fusion_dist/2;b<y+seeds_fusion_dist/2;b++){
						if (a<1||b<1||a>=width-2||b>=height-2)continue;
						int valtested = (b8image.getRGB(a, b)>>right_shifts)&channel_mask;
						if (valtested<minval){
							minval=valtested;
							seeds.set(i,new Point(a,b));
						}
					}
				}
	
			}
			return true;
		}
		return false;
	}
	/**
	 * Swaps every position with a randomly chosen one, moving x and y together so each pair stays
	 * intact. The order in which a level's pixels are queued decides which basin reaches a
	 * contested pixel first, so shuffled runs can differ. A new unseeded Random is made on each
	 * call.
	 */
	private void shuffleBuckets(int current_lvl, int nblevels, int[][][] bucket){
		// shuffle the points in each gray level
		Random rand = new Random();
		// Runs up to nblevels inclusive, matching the nblevels+1 buckets. When current_lvl is
		// Integer.MAX_VALUE the loop does nothing.
		for (int g=current_lvl;g<=nblevels;g++){
			int[] xcus=bucket[g][0];
			int[] ycus=bucket[g][1];
			for (int u=0;u<xcus.length;u++){
	
				int x=xcus[u];;int y=ycus[u];
				int nxt = rand.nextInt(xcus.length);
				xcus[u]=xcus[nxt];ycus[u]=ycus[nxt];
				xcus[nxt]=x;ycus[nxt]=y;
			}
		}
	}
	/**
	 * Core watershed. It prepares the working image, moves the seeds, buckets the pixels, then
	 * handles each level in ascending order. For each level it marks the pixels, queues those
	 * touching a labelled zone, propagates, and in unseeded mode opens new basins. Afterwards
	 * edges are WHITE_RGB, everything else is 0 and the frame is white, all written into the
	 * returned working image. seeds may be null and is otherwise edited in place.
	 */
	public BufferedImage segmentWithSeeds(BufferedImage bimg, 
			int nblevels, 
			int connectivity, 
			boolean shuffle, 
			int dimension, 
			ArrayList<Point> seeds,
			int seeds_fusion_dist, 
			double distRatio){
		HashMap<Integer, Integer> seed_distri=null;
		HashMap<Point,Point[]> seed_border_distri=null;
		// Outside (0,1), including the -1 passed by the convenience methods, no area bookkeeping
		// is done and both maps stay null.
		final boolean compute_per_label_distribution=(distRatio>0) && (distRatio<1); //0 distRatio means impossible
		
		if (compute_per_label_distribution){
			seed_distri=new HashMap<Integer, Integer>();
			seed_border_distri=new HashMap<Point, Point[]>();
		}
		// Prepared before the 16-bit branch changes dimension, so prepareImage sees the caller's
		// value.
		BufferedImage b8img = prepareImage(bimg, dimension);
		int channel_mask;
		
		//handle 16 bits images
		if (bimg instanceof MyBufferedImage && (((MyBufferedImage) bimg).is16Bits())){
			// For 16-bit input, the mask and shift are taken for dimension 3 whatever the caller
			// passed. Every pixel level below is (getRGB >> right_shifts) & channel_mask.
			dimension=3;
			channel_mask=CommonUtils.getChannelMask(dimension);
		}
		else{
			channel_mask=CommonUtils.getChannelMask(dimension);
		}
		int right_shifts = CommonUtils.getChannelShift(dimension);
	
		final int width = b8img.getWidth();
		final int height = b8img.getHeight();
		try {
			
			// Sets the mode for the whole run; this call also filters and moves the caller's
			// seeds.
			boolean labelling_from_seeds=snapSeedsToMinima(seeds, width, height, b8img, seeds_fusion_dist, right_shifts, channel_mask);
			
			int highest_label=1;
			int current_lvl = Integer.MAX_VALUE;
			
			// One spare slot beyond connectivity; it is never written and stays 0.
			int[] neighbourhood = new int[connectivity+1];
	
			// A raw ArrayDeque of Point used FIFO, adding at the tail and taking with removeFirst;
			// 25000 is only the starting capacity.
			ArrayDeque stack = new ArrayDeque(25000);
	
			// 0 means not yet reached. Frame pixels and pixels of later levels stay 0 until
			// clearNonWhite and drawBorder run.
			int[] labels = new int[width*height];
			int[][][] bucket = new int[nblevels+1][2][];
			// nblevels+1 is passed as the level count, so values 0 through nblevels are bucketed;
			// with MAX_8_BIT that makes 256 levels.
			current_lvl=bucketPixelsByLevel(b8img, width, height, current_lvl, nblevels+1, right_shifts, channel_mask, bucket);
	
	
			
			if (shuffle){
				shuffleBuckets(current_lvl, nblevels, bucket);
			}
			if (labelling_from_seeds){
				for (Point s:seeds){
					int x=s.x;
					int y=s.y;
					int seed_index=y*width+x;
					if (compute_per_label_distribution){
						seed_distri.put(highest_label, 1);
					}
					// Seeds take labels 1, 2, ... in list order before any level is processed. If
					// two seeds share a pixel, only the later label remains there.
					labels[seed_index]=highest_label++;
				}
			}
			// Ascending levels let lower basins claim pixels before higher levels are reached.
			for (int g=current_lvl;g<=nblevels;g++){
				int[] xcus=bucket[g][0];
				int[] ycus=bucket[g][1];
				for (int u=0;u<xcus.length;u++){
	
					int p=xcus[u];;int q=ycus[u];
					int index=q*width+p;
					// Seeded mode keeps any positive value, seed labels included, and marks only
					// unlabelled pixels as UNVISITED.
					if (labelling_from_seeds){
						if (labels[index]<=0){
							labels[index]=UNVISITED;
						}
					}
					else{
						labels[index]=UNVISITED;
					}
					//Gather neighbours
					gatherNeighbours(neighbourhood, labels, index, width, connectivity);
					
					boolean searching_for_seed=false;
					// Here a labelled, non-edge pixel can only be a seed. It is queued when it
					// touches an UNVISITED pixel, so its label enters this level even when no
					// neighbour is labelled yet.
					if (labelling_from_seeds && (labels[index]>0 && labels[index]!=WHITE_RGB)){
						searching_for_seed=true;
					}
					//Queue the pixel if it touches a labelled zone (or, for a seed pixel, an unvisited one)
					if (hasLabelledNeighbour(neighbourhood, searching_for_seed)){
						stack.add(new Point(p,q));
					}
				}
				   //***************************************
				   //*                                     *
				   //*          PROPAGATING LABELS         *
				   //*                                     *
				   //***************************************
				propagateLabels(stack, width, connectivity, neighbourhood, labels, compute_per_label_distribution, seed_distri, seed_border_distri, labelling_from_seeds);
				// Only unseeded runs open new basins. With seeds, pixels that no seed reaches stay
				// UNVISITED and end as 0.
				if (labelling_from_seeds==false){
					highest_label=floodLabel(xcus, ycus, labels, width, highest_label, stack, neighbourhood, connectivity, compute_per_label_distribution, seed_distri, seed_border_distri);
				}
			}//done level after level
			// Each first-contact record divides the two labels' combined count at contact by their
			// final combined count. Below distRatio, the recorded edge pixel is set to 0, opening
			// a gap. Example: 10 and 15 pixels at contact and 100 and 150 at the end give 25/250 =
			// 0.1, which opens the gap when distRatio is 0.25.
			if (compute_per_label_distribution){
				for (Map.Entry<Point, Point[]> e:seed_border_distri.entrySet()){
					Point t = e.getKey();
					int seed1 = t.x;int seed2 = t.y;
					Point[] v = e.getValue();//Sum of the area of the 2 seeds against (vs) position of an edge formed by the fusion of the 2
					Point p1 = v[0];
					double speed_compare = (double)(p1.x+p1.y)/(double)(seed_distri.get(seed1)+seed_distri.get(seed2));
					if (speed_compare<distRatio){
						Point pedge = v[1];
						labels[pedge.x+pedge.y*width]=0;
					}
				}
			}
			// Edges stay WHITE_RGB; labels, leftover UNVISITED pixels and opened gaps all become
			// 0.
			clearNonWhite(labels);
			// The frame was never labelled, so it is drawn white to close every region at the
			// image border.
			drawBorder(labels, width, height);
			b8img.setRGB(0, 0, width, height, labels, 0, width);
			//Eliminate small edges
			if (compute_per_label_distribution){
				// Gap cleanup in three scans over i from 1 to width-3 and j from 1 to height-3.
				// First, each 0 region is flood-filled with an unused colour. Next, each white
				// pixel whose non-white neighbours share one colour takes that colour, or 0 when
				// all neighbours are white. Last, every coloured region is filled back to 0, so
				// edge pixels bordering only one region are absorbed.
				ArrayList<Integer> forbiddencolors=CommonUtils.createArrayListWithForbiddenColors();
				ContourTracer ct = new ContourTracer();
				for (int i = 1; i<width-2;i++){
					for (int j=1;j<height-2;j++){
						if (b8img.getRGB(i, j)==0){
							int uniquecolor = CommonUtils.new_unique_random_color(forbiddencolors);
							forbiddencolors.add(uniquecolor);
							ct.floodFill(b8img, i, j, uniquecolor);
						}
					}
				}
				for (int i = 1; i<width-2;i++){
					for (int j=1;j<height-2;j++){
						if (b8img.getRGB(i, j)==WHITE_RGB){
							//Test the neighbourhood as if we were on the border
							int[] nei = ct.getNeighbourColors(b8img, i, j, true);
							boolean uniquecolor=true;
							int ccheck=0;
							for  (Integer n:nei){
								if (n!=WHITE_RGB){
									if (ccheck==0){
										ccheck=n;
									}
									else if (ccheck!=n){
										uniquecolor=false;
									}
								}
							}
							if (uniquecolor){
								b8img.setRGB(i, j, ccheck);
							}
						}
					}
				}
				
				for (int i = 1; i<width-2;i++){
					for (int j=1;j<height-2;j++){
						int col = b8img.getRGB(i, j);
						if (col!=0 && col !=WHITE_RGB){
							ct.floodFill(b8img, i, j, 0);
						}
					}
				}
			}
		} catch (Exception e) {
			// The stack trace is printed to standard error before the exception is rethrown.
			StringWriter errors = new StringWriter();
			PrintWriter wrtr = new PrintWriter(errors);
			e.printStackTrace(wrtr);
			String sterrs=errors.toString();
			wrtr.close();
			System.err.println(sterrs);
			throw e;
		}
		return b8img;
	}
	
	private void clearNonWhite(int[] labels) {
		for (int i=0;i<labels.length;i++){
			if (labels[i]!=WHITE_RGB){
				labels[i]=0;
			}
		}
		
	}
	
	/**
	 * Writes WHITE_RGB along the top and bottom rows, then the left and right columns.
	 */
	private void drawBorder(int[] labels, int width, int height) {
		//drawing an actual border
		for (int i=0;i<width;i++){
			labels[i]=WHITE_RGB;
			labels[i+width*(height-1)]=WHITE_RGB;
		}
		for (int i=0;i<height;i++){
			labels[i*width]=WHITE_RGB;
			labels[i*width+width-1]=WHITE_RGB;
		}
	}
	/**
	 * Uses ParallelSegmenter when CommonUtils allows threading with more than one processor.
	 * Otherwise it runs an unseeded four-neighbour watershed over 256 levels with no shuffle and
	 * no area pass; segmentEightWay does the same with eight neighbours.
	 */
	public BufferedImage segmentFourWay(BufferedImage bimg,int dimension){
		if (CommonUtils.isMultiThreadable() && CommonUtils.nb_of_processors_to_use>1){
			return new ParallelSegmenter().segment(bimg,dimension,FOUR_NEIGHBOURS);
		}
		return segmentWithSeeds(bimg,MAX_8_BIT,FOUR_NEIGHBOURS,false,dimension,null,0, -1);
	}
	public BufferedImage segmentEightWay(BufferedImage bimg,int dimension){
		if (CommonUtils.isMultiThreadable() && CommonUtils.nb_of_processors_to_use>1){
			return new ParallelSegmenter().segment(bimg,dimension,EIGHT_NEIGHBOURS);
		}
		return segmentWithSeeds(bimg,MAX_8_BIT,EIGHT_NEIGHBOURS,false,dimension,null,0, -1);
	}
	/**
	 * Only MyPoint2D.Double entries are converted, through getPixel; other entries are skipped. An
	 * empty result makes the single-thread path run unseeded.
	 */
	public BufferedImage segmentFromSeeds(BufferedImage bimg,ArrayList attached_seeds, int seeds_fusion_dist, int dimension){
		ArrayList<Point> seeds=new ArrayList<Point>();
		if (attached_seeds!=null && !attached_seeds.isEmpty()){
			for (Object s:attached_seeds){
				if (s instanceof MyPoint2D.Double){
					seeds.add(((MyPoint2D.Double)s).getPixel());
				}
			}
		}
		
		return segmentFromSeedsFourWay(bimg,seeds, seeds_fusion_dist, dimension);
	}
	public BufferedImage segmentFromSeedsFourWay(BufferedImage bimg,ArrayList<Point> seeds, int seeds_fusion_dist, int dimension){
		if (CommonUtils.isMultiThreadable() && CommonUtils.nb_of_processors_to_use>1){
			
			return new ParallelSegmenter().segmentFromSeeds(bimg,seeds, seeds_fusion_dist, dimension,WatershedSegmenter.FOUR_NEIGHBOURS,false);
		}
		return segmentWithSeeds(bimg,MAX_8_BIT,FOUR_NEIGHBOURS,false,dimension,seeds, seeds_fusion_dist, -1);
	}
	public BufferedImage segmentFromSeedsThreaded(BufferedImage bimg,ArrayList<Point> seeds, int seeds_fusion_dist, int dimension, int connectivity, boolean shuffle){
		
		// This branch passes FOUR_NEIGHBOURS and false, so connectivity and shuffle take effect
		// only on the single-thread path.
		if (CommonUtils.isMultiThreadable() && CommonUtils.nb_of_processors_to_use>1){
			return new ParallelSegmenter().segmentFromSeeds(bimg,seeds, seeds_fusion_dist, dimension,WatershedSegmenter.FOUR_NEIGHBOURS,false);
		}
		return segmentWithSeeds(bimg,MAX_8_BIT,connectivity,shuffle,dimension,seeds, seeds_fusion_dist, -1);
	}
	/// ***************************************
	//*                                          *
	//*               MISC FUNCTIONS             *
	//*                                          *
	////**************************************
	private Point offsetFourWay(int num){
		// Slots outside 0 to 3 leave the offset at (0,0).
		int x=0,y=0;
		switch(num){
			case 0:y=-1;break;
			case 1:x=-1;break;
			case 2:x=1;break;
			case 3:y=1;break;
		}
		return new Point(x,y);
	}
	/**
	 * Slots 0 to 3 match offsetFourWay and slots 4 to 7 are the diagonals, in gatherNeighbours
	 * order; any other slot gives (0,0).
	 */
	private Point offsetEightWay(int num){
		int x=0, y=0;
		switch (num){
			case 0:y=-1;break;//U
			case 1:x=-1;break;//L
			case 2:x=1;break;//R
			case 3:y=1;break;//D
			case 4:y=-1;x=-1;break;//LU
			case 5:x=-1;y=1;break;//LD
			case 6:x=1;y=1;break;//RD
			case 7:x=1;y=-1;break;//RU
		}
		return new Point(x,y);
	}
	/**
	 * Each seeded pass takes its seeds from the corrected previous result.
	 */
	public BufferedImage segmentWithRefinement(BufferedImage input16, int channel, double gauss1, double gauss2, int seeds_fusion_dist){
		// Runs two rounds, first on gauss1 over a 1.7 blur, then on gauss2 over the same 1.7 blur.
		// Each round segments, corrects at 12, segments again and corrects again. Its seeds come
		// from the voteMasks image, where only pixels white in both corrected results are white.
		// The final seeded result is segmented unseeded with dimension 2.
		BufferedImage imgtmp=new ImageTransformer().blur(input16, 1.7);
		BufferedImage img=new ImageTransformer().blur(imgtmp, gauss1);
		
		WatershedSegmenter segmenter = new WatershedSegmenter();
		BufferedImage basic = segmenter.segmentFourWay(img, channel);
		BufferedImage basiccorr=new ImageCorrector().correct(basic, 12);
		BufferedImage basiccorr2 = segmenter.segmentFromSeedsFourWay(img,collectSeeds(basiccorr, 10, true), seeds_fusion_dist, channel);
		BufferedImage corr2 = new ImageCorrector().correct(basiccorr2, 12);
		ArrayList<Point> seeds=collectSeeds(voteMasks(2, basiccorr, corr2), 10, true);
		BufferedImage img2=new ImageTransformer().blur(imgtmp, gauss2);
		BufferedImage seed = segmenter.segmentFromSeedsFourWay(img2,seeds, seeds_fusion_dist, channel);
		BufferedImage seedcorr = new ImageCorrector().correct(seed, 12);
		BufferedImage seed2 = segmenter.segmentFromSeedsFourWay(img2,collectSeeds(seedcorr, 10, true), seeds_fusion_dist, channel);
		BufferedImage seedcorr2 = new ImageCorrector().correct(seed2, 12);
		ArrayList<Point> seeds2 = collectSeeds(voteMasks(2, seedcorr2,seedcorr), 20, true);
		BufferedImage seed3 = segmenter.segmentFromSeedsFourWay(img2, seeds2, seeds_fusion_dist, channel);
		return segmenter.segmentFourWay(seed3, 2);
	}
/**
 * The first pass, unseeded on the gauss1 blur, supplies the seeds: after each pixel, a seed point
 * is added when the painter's last fill count exceeds 2. The gauss2 blur is then segmented from
 * those seeds. repaint with 0xff runs wherever the last fill count is at most 6, and the result is
 * segmented unseeded with dimension 2. Both intermediate images are painted in place.
 */
public BufferedImage segmentTwoPass(BufferedImage input16, int channel, double gauss1, double gauss2, int seeds_fusion_dist){
		
		BufferedImage img=new ImageTransformer().blur(input16, gauss1);
		
		WatershedSegmenter segmenter = new WatershedSegmenter();
		BufferedImage basic = segmenter.segmentFourWay(img, channel);
		int x=basic.getWidth(), y=basic.getHeight();
		ArrayList<Point> seeds = new ArrayList<Point>();
		ColorPainter painter = new ColorPainter();
		for (int i=0;i<x;i++){
			for (int j=0;j<y;j++){
				// The fill colour is nonzero, so pixels it repaints fail this ==0 test later in
				// the scan.
				if (basic.getRGB(i, j)==0){
					painter.floodFill(basic, i, j, 0xff0000);
				}
				if (painter.getFilledCount()>2){
					seeds.add(painter.getSeedPoint());
				}
			}
		}
		BufferedImage img2=new ImageTransformer().blur(input16, gauss2);
		BufferedImage seed = segmenter.segmentFromSeedsFourWay(img2,seeds, seeds_fusion_dist, channel);
		for (int i=0;i<x;i++){
			for (int j=0;j<y;j++){
				if (seed.getRGB(i, j)==0){
					painter.floodFill(seed, i, j, 0xff0000);
				}
				if (painter.getFilledCount()<=6){
					painter.repaint(seed, 0xff);
				}
			}
		}
		return segmenter.segmentFourWay(seed, 2);
	}
/**
 * Same steps as segmentTwoPass, except that the seed-producing first pass uses eight neighbours.
 */
public BufferedImage segmentTwoPassEightWay(BufferedImage input16, int channel, double gauss1, double gauss2, int seeds_fusion_dist){
	
	BufferedImage img=new ImageTransformer().blur(input16, gauss1);
	
	WatershedSegmenter segmenter = new WatershedSegmenter();
	BufferedImage basic = segmenter.segmentEightWay(img, channel);
	int x=basic.getWidth(), y=basic.getHeight();
	ArrayList<Point> seeds = new ArrayList<Point>();
	ColorPainter painter = new ColorPainter();
	for (int i=0;i<x;i++){
		for (int j=0;j<y;j++){
			if (basic.getRGB(i, j)==0){
				painter.floodFill(basic, i, j, 0xff0000);
			}
			if (painter.getFilledCount()>2){
				seeds.add(painter.getSeedPoint());
			}
		}
	}
	BufferedImage img2=new ImageTransformer().blur(input16, gauss2);
	BufferedImage seed = segmenter.segmentFromSeedsFourWay(img2,seeds, seeds_fusion_dist, channel);
	for (int i=0;i<x;i++){
		for (int j=0;j<y;j++){
			if (seed.getRGB(i, j)==0){
				painter.floodFill(seed, i, j, 0xff0000);
			}
			if (painter.getFilledCount()<=6){
				painter.repaint(seed, 0x000000ff);
			}
		}
	}
	return segmenter.segmentFourWay(seed, 2);
}
/**
 * Runs three two-pass variants on the gauss2 blur. A pixel stays an edge when the first result and
 * at least one other are both white there. Seeds come from the black regions of that intersection,
 * and a final seeded run follows. Example: gauss1 2.0 and gauss2 1.5 give sigma pairs (2.0,1.9),
 * (2.4,1.9) and (1.6,1.9), the last two through segmentTwoPassEightWay.
 */
public BufferedImage segmentThreePass(BufferedImage input16, int channel, double gauss1, double gauss2, int seeds_fusion_dist){
	WatershedSegmenter segmenter = new WatershedSegmenter();
	BufferedImage img2=new ImageTransformer().blur(input16, gauss2);
	BufferedImage firstpass_four_way = ChannelUtils.dumpRedChannel(segmentTwoPass(img2, channel, gauss1, gauss2+0.4, seeds_fusion_dist));
	BufferedImage secondpass_eight_way = ChannelUtils.dumpRedChannel(segmentTwoPassEightWay(img2, channel, gauss1+0.4, gauss2+0.4, seeds_fusion_dist));
	BufferedImage secondpass_four_way = ChannelUtils.dumpRedChannel(segmentTwoPassEightWay(img2, channel, gauss1-0.4, gauss2+0.4, seeds_fusion_dist));
	int x= img2.getWidth(), y=img2.getHeight();
	ColorPainter painter = new ColorPainter();
	ArrayList<Point> seeds;
	ImageSaver.popJ(new BufferedImage[]{firstpass_four_way,secondpass_eight_way,secondpass_four_way});
	BufferedImage intersect = new MyBufferedImage(x, y, BufferedImage.TYPE_INT_RGB);
	for (int i=0;i<x;i++){
		for (int j=0;j<y;j++){
			int four_way=firstpass_four_way.getRGB(i, j);
			if (four_way==WHITE_RGB){
				if (four_way==secondpass_eight_way.getRGB(i, j) || four_way==secondpass_four_way.getRGB(i, j)){
					intersect.setRGB(i, j, WHITE_RGB);
				}
			}
		}
	}	
	// copy is false, so the fills paint intersect itself.
	seeds=collectSeeds(intersect, 6, false);
	BufferedImage seed = segmenter.segmentFromSeedsFourWay(new ImageTransformer().blur(img2, gauss2),seeds, seeds_fusion_dist, channel);
	for (int i=0;i<x;i++){
		for (int j=0;j<y;j++){
			if (seed.getRGB(i, j)==0){
				painter.floodFill(seed, i, j, 0xff0000);
			}
			if (painter.getFilledCount()<=6){
				painter.repaint(seed, 0x000000ff);
			}
		}
	}
	return segmenter.segmentFourWay(seed, 2);
}
	
	/**
	 * Turns the black regions of an edge map into seeds. Scanning column by column, each pixel
	 * whose low 24 bits are 0 starts a red fill. After each pixel, the painter's seed point is
	 * added when its fill count exceeds threshold. Masking off alpha lets opaque black count as 0.
	 * With copy false, the caller's image gets painted.
	 */
	private ArrayList<Point> collectSeeds(BufferedImage img, int threshold, boolean copy){
		BufferedImage bimg;
		if(copy){
			bimg=CommonUtils.copyImg(img);
		}
		else{
			bimg=img;
		}
		ArrayList<Point> seeds = new ArrayList<Point>();
		int x=bimg.getWidth(), y=bimg.getHeight();
		ColorPainter painter = new ColorPainter();
		for (int i=0;i<x;i++){
			for (int j=0;j<y;j++){
				if ((bimg.getRGB(i, j)&0x00ffffff)==0){
					painter.floodFill(bimg, i, j, 0xff0000);
				}
				if (painter.getFilledCount()>threshold){
					seeds.add(painter.getSeedPoint());
				}
			}
		}
		return seeds;
	}
	/**
	 * The result is a new TYPE_INT_RGB image sized from mask2: white where both red-channel dumps
	 * are WHITE_RGB, 0 elsewhere. mask1 must be at least as large as mask2.
	 */
	public BufferedImage intersectMasks(BufferedImage mask1, BufferedImage mask2){
		int x= mask2.getWidth(), y=mask2.getHeight();
		BufferedImage ret = new BufferedImage(x, y, BufferedImage.TYPE_INT_RGB);
		BufferedImage dump1 = ChannelUtils.dumpRedChannel(mask1);
		BufferedImage dump2 = ChannelUtils.dumpRedChannel(mask2);
		for (int i=0;i<x;i++){
			for (int j=0;j<y;j++){
				if (dump2.getRGB(i, j)==WHITE_RGB){
					if (dump1.getRGB(i, j)==WHITE_RGB){
						ret.setRGB(i, j, WHITE_RGB);
						continue;
					}
				}
				ret.setRGB(i, j, 0);
			}
		}
		return ret;
		
	}
	/**
	 * Counts, in a new image's low bits, how many dumped masks are white at each pixel, then turns
	 * pixels with at least votes hits white. Pixels below the threshold keep their raw count, so a
	 * pixel white in one of two masks ends as 1, not 0. Example: three masks, a pixel white in
	 * two, votes 2 gives white. The size comes from the first mask; null or no masks returns null.
	 */
	public BufferedImage voteMasks(int votes, BufferedImage ... masks){
		if (masks == null || masks.length==0)return null;
		int x = masks[0].getWidth();
		int y = masks[0].getHeight();
		BufferedImage count = new BufferedImage(x, y, BufferedImage.TYPE_INT_RGB);
		for (BufferedImage mask:masks){
			// Reassigning the loop variable changes only the local reference; the caller's array
			// keeps its images.
			mask=ChannelUtils.dumpRedChannel(mask);
			for (int i=0;i<x;i++){
				for (int j=0;j<y;j++){
					if (mask.getRGB(i, j)==WHITE_RGB){
						count.setRGB(i, j, count.getRGB(i, j)+1);
					}
				}
			}
		}
		for (int i=0;i<x;i++){
			for (int j=0;j<y;j++){
				if ((count.getRGB(i, j)&0x00ffffff)>=votes){
					count.setRGB(i, j, 0xffffff);
				}
			}
		}
		return count;
	}
/**
 * Same vote as voteMasks, except that the first mask is tested against WHITE_RGB as given; every
 * later mask goes through dumpRedChannel.
 */
public BufferedImage voteMasksSkipFirst(int votes, BufferedImage ... masks){
		
		if (masks == null || masks.length==0)return null;
		int x = masks[0].getWidth();
		int y = masks[0].getHeight();
		BufferedImage count = new BufferedImage(x, y, BufferedImage.TYPE_INT_RGB);
		int mc=0;
		for (BufferedImage mask:masks){
			if (mc<1){
				
			}
			else{
				mask=ChannelUtils.dumpRedChannel(mask);
			}
			for (int i=0;i<x;i++){
				for (int j=0;j<y;j++){
					if (mask.getRGB(i, j)==WHITE_RGB){
						count.setRGB(i, j, count.getRGB(i, j)+1);
					}
				}
			}
			mc++;
		}
		for (int i=0;i<x;i++){
			for (int j=0;j<y;j++){
				if ((count.getRGB(i, j)&0x00ffffff)>=votes){
					count.setRGB(i, j, 0xffffff);
				}
			}
		}
		return count;
	}
/**
 * Seeds come from mask regions whose fill count exceeds 5, with mask itself painted. The seeded
 * run then goes straight through segmentWithSeeds on the sigma blur, bypassing ParallelSegmenter.
 */
public BufferedImage segmentWithMask(BufferedImage img, BufferedImage mask, int channel, double sigma, int seeds_fusion_dist){
	ArrayList<Point> seeds = collectSeeds(mask, 5, false);
	ImageTransformer t = new ImageTransformer();
	img=t.blur(img, sigma);
	return segmentWithSeeds(img, MAX_8_BIT, FOUR_NEIGHBOURS, false, channel,seeds, seeds_fusion_dist, -1);
}
/**
 * Starts from an unseeded eight-neighbour run on the gauss1 blur. Each iteration seeds from the
 * current result, runs a four-neighbour seeded pass with fusion distance 6 and corrects at 30. The
 * input and each iteration are saved under test_recurse in java.io.tmpdir. With 0 iterations, the
 * first segmentation is returned.
 */
public BufferedImage segmentRecursive(BufferedImage input16, int channel, double gauss1, double gauss2, int iterations){
	ImageSaver.save(input16, System.getProperty("java.io.tmpdir")+"/test_recurse/a");
	BufferedImage img=new ImageTransformer().blur(input16, gauss1);
	new ImageTransformer().blur(input16, gauss1+2.0);
	WatershedSegmenter segmenter = new WatershedSegmenter();
	BufferedImage seg = segmenter.segmentEightWay(img, channel);
	for (int u=0;u<iterations;u++){
		BufferedImage tmp = segmenter.segmentFromSeedsFourWay(img, collectSeeds(seg, 10, true), 6, channel);
		seg = new ImageCorrector().correct(tmp, 30);
		ImageSaver.save(seg, System.getProperty("java.io.tmpdir")+"/test_recurse/test_"+CommonUtils.create_number_of_the_appropriate_size(u, 3));
	}
	return seg;
}
/**
 * Same loop as segmentRecursive, but it starts from the given mask and saves nothing. mask is
 * returned as is when iterations is 0 or less.
 */
public BufferedImage refineFromMask(BufferedImage img, BufferedImage mask, int channel, double sigma, int iterations){
	BufferedImage blurred=new ImageTransformer().blur(img, sigma);
	WatershedSegmenter segmenter = new WatershedSegmenter();
	BufferedImage seg = mask;
	for (int u=0;u<iterations;u++){
		BufferedImage tmp = segmenter.segmentFromSeedsFourWay(blurred, collectSeeds(seg, 10, true), 6, channel);
		seg = new ImageCorrector().correct(tmp, 30);
	}
	return seg;
}
/**
 * A two-vote voteMasks over the three-pass and refinement results keeps only the edges both agree
 * on. Its black regions seed a final run on the gauss2 blur with fusion distance 6. collectSeeds
 * paints voted before it is printed and passed to popJ.
 */
public BufferedImage segmentCombined(BufferedImage input16, int channel, double gauss1, double gauss2, int seeds_fusion_dist){
	BufferedImage threepass = segmentThreePass(input16, channel, gauss1, gauss2, seeds_fusion_dist);
	BufferedImage refined = segmentWithRefinement(input16, channel, gauss1, gauss2, seeds_fusion_dist);
	BufferedImage voted = new WatershedSegmenter().voteMasks(2, threepass, refined);
	ArrayList<Point> seeds = collectSeeds(voted, 10, false);
	WatershedSegmenter segmenter = new WatershedSegmenter();
	System.out.println("bob"+voted);
	ImageSaver.popJ(new BufferedImage[]{voted});
	return segmenter.segmentFromSeedsFourWay(new ImageTransformer().blur(input16, gauss2), seeds, 6, channel);
}
/**
 * Refines a running edge map, basic. Each iteration segments from the current seeds with no
 * snapping: on iterations 0, 3, 6... directly on img0, the pre-filtered blur, otherwise through
 * segmentFromSeedsFourWay on img. It then corrects at 10 and ORs the result with basic. The
 * corrected result gives the next seeds, and the OR image is segmented with dimension 2 to become
 * the next basic. Each iteration is saved under test_recurse.
 */
public BufferedImage segmentIterative(BufferedImage input16, int channel, double sigma1, int tries, int iterations){
	ImageTransformer t = new ImageTransformer();
	BufferedImage cleaned = t.preFilter(input16, 3);
	BufferedImage img0=t.blur(cleaned, sigma1);
	ImageSaver.save(input16, System.getProperty("java.io.tmpdir")+"/test_recurse/source");
	BufferedImage img=t.blur(input16, sigma1);
	t.blur(t.blur(t.preFilter(input16, 3),ImageTransformer.defaultSigma),sigma1);
	WatershedSegmenter segmenter = new WatershedSegmenter();
	BufferedImage basic = segmenter.segmentFourWay(img, channel);

	ArrayList<Point> seeds=collectSeeds(basic, 10, true);
	basic=ChannelUtils.dumpRedChannel(basic);
	BufferedImage tmp;
	for (int u=0;u<iterations;u++){
		if (u%3==0){
			tmp=segmentWithSeeds(img0, 255, 4, false, channel, seeds, 0, -1);	
		}
		else{
			tmp=segmenter.segmentFromSeedsFourWay(img, seeds, 0, channel);
		}
		BufferedImage corrtmp=new ImageCorrector().correct(tmp,10);
		BufferedImage masks = ImageCombiner.or(new BufferedImage[]{basic, ChannelUtils.dumpRedChannel(corrtmp)});
		ImageSaver.popJ(new BufferedImage[]{corrtmp});
		seeds=collectSeeds(corrtmp, 10, true);
		tmp=segmentFourWay(masks, 2);
		basic=ChannelUtils.dumpRedChannel(tmp);
		ImageSaver.save(basic, System.getProperty("java.io.tmpdir")+"/test_recurse/test_"+CommonUtils.create_number_of_the_appropriate_size(u, 3));
	}
	return basic;
}

/**
 * Blurs the image at sigma1, their mean and sigma2 (for example 1, 2 and 3). The first two blurs
 * get unseeded runs with the ratio pass, the second shuffled. The OR of their red channels seeds a
 * shuffled run on the sigma2 blur, and the OR of all three seeds the final run. ratio affects only
 * the first two runs; the seeded runs pass -1.
 */
public BufferedImage segmentMultiThreshold(BufferedImage img, int channel, double sigma1, double sigma2, double ratio){
	final ImageTransformer t = new ImageTransformer();
	BufferedImage img1=t.blur(img,sigma1);
	BufferedImage img2=t.blur(img,(sigma1+sigma2)/2.0);
	BufferedImage img3=t.blur(img,sigma2);
	BufferedImage mask1=segmentWithSeeds(img1, MAX_8_BIT, WatershedSegmenter.FOUR_NEIGHBOURS, false, channel, null, 0, ratio);
	BufferedImage mask2=segmentWithSeeds(img2, MAX_8_BIT, WatershedSegmenter.FOUR_NEIGHBOURS, true, channel, null, 0, ratio);
	ArrayList<Point> seeds = collectSeeds(ImageCombiner.or(new BufferedImage[]{ChannelUtils.dumpRedChannel(mask1), ChannelUtils.dumpRedChannel(mask2)}), 10, true);;
	BufferedImage mask3=segmentWithSeeds(img3, MAX_8_BIT, WatershedSegmenter.FOUR_NEIGHBOURS, true, channel, seeds, 0, -1);
	seeds = collectSeeds(ImageCombiner.or(new BufferedImage[]{ChannelUtils.dumpRedChannel(mask1), ChannelUtils.dumpRedChannel(mask2), ChannelUtils.dumpRedChannel(mask3)}), 10, true);
	BufferedImage mask4=segmentWithSeeds(img3, MAX_8_BIT, WatershedSegmenter.FOUR_NEIGHBOURS, true, channel, seeds, 0, -1);
	return mask4;
}
/**
 * For each path it reports i*100/size (the 4th of 8 files reports 37), stops on cancel, loads and
 * runs segmentBatch. It then queues a save of handCorrection.tif under the name from
 * CommonUtils.getName. iterative_refinement fills segmentBatch's steps and refinement_tries its
 * resize. finalize runs only if the loop is not cancelled.
 */
public void processFolder(ArrayList<String> folder, int chan_ind, double sigmas, double sigmas3, int seeds_fusion_dist, int iterative_refinement, int refinement_tries, boolean shuffle){
	@SuppressWarnings("rawtypes")
	Callable[] callables = new Callable[CommonUtils.nb_of_processors_to_use];
	for (int i=0;i<folder.size();i++){
		fireProgress((i)*100/folder.size());
		if (cancel)return;
		String name =folder.get(i);
		String trunc =CommonUtils.getName(name);
		BufferedImage output_bname = new Loader().load(name);
		 output_bname = segmentBatch(output_bname,chan_ind,sigmas,sigmas3,seeds_fusion_dist,iterative_refinement,refinement_tries,shuffle, false,false);
		// The array returned by addCallableAndExecuteIfFull replaces callables for the next file.
		callables=addCallableAndExecuteIfFull(callables,new ImageSaveTask(output_bname, trunc+"/handCorrection.tif"));
	}
	finalize(callables);
}

/**
 * Same loop as processFolder, but through segmentBatchWithThreshold; seeds_fusion_dist lands in
 * that method's steps parameter.
 */
public void processFolderWithThreshold(ArrayList<String> folder, int chan_ind, double sigmas, double sigmas3, int seeds_fusion_dist, boolean is_cytosol, double ratio){
	@SuppressWarnings("rawtypes")
	Callable[] callables = new Callable[CommonUtils.nb_of_processors_to_use];
	for (int i=0;i<folder.size();i++){
		fireProgress((i)*100/folder.size());
		if (cancel)return;
		String name =folder.get(i);
		String trunc =CommonUtils.getName(name);
		BufferedImage output_bname = new Loader().load(name);
		 output_bname = segmentBatchWithThreshold(output_bname,chan_ind,sigmas,sigmas3,seeds_fusion_dist,false, false,ratio);
		callables=addCallableAndExecuteIfFull(callables,new ImageSaveTask(output_bname, trunc+"/handCorrection.tif"));
	}
	finalize(callables);
}
/**
 * Refines an edge map over steps passes while the blur falls by sd per pass; for example, 2.5 to 1
 * over 30 steps gives sd 0.05. Each pass blurs the input on even passes and the rescaled pbimg on
 * odd ones, segments from the previous seeds, then collects new seeds. Returns null on cancel;
 * with steps 0, the first unseeded result is returned.
 */
public BufferedImage segmentBatch(BufferedImage input, int channel, double sigma_start, double sigma_end, int seeds_fusion_distance, int steps, int resize,
		boolean shuffle, boolean save_intermediates, boolean fireProgress){
	
	CommonUtils scal = new CommonUtils();
	BufferedImage pbimg = scal.rescale(input, resize);
	ImageTransformer t = new ImageTransformer();
	BufferedImage fullscale=t.blur(input, sigma_start);
	double sd= (sigma_start - sigma_end)/steps;
	//Add segmentation to list so we can retrieve everything...
	BufferedImage[] intermediates = (save_intermediates)?new BufferedImage[steps]:null;
	// The starting map is the unseeded run on the sigma_start blur, reduced to red; its regions
	// with a fill count above 6 seed the first pass.
	BufferedImage previous_segmentation=new WatershedSegmenter().segmentFourWay(fullscale, channel);
	previous_segmentation=ChannelUtils.dumpRedChannel(previous_segmentation);
	//**********************************
	//*                                                    *
	//*                LOOP                                  *
	//*                                                    *
	//**********************************
	ArrayList<Point> seeds= collectSeeds(previous_segmentation, 6, true);
	for (int i=0;i<steps;i++){
		if (fireProgress){
			fireProgress(100*(i)/steps);
		}
		if (cancel){
			return null;
		}
		BufferedImage processpass_imgsc;
		if (i%2==0){//run full resolution
			processpass_imgsc=t.blur(input, sigma_start);
		}
		else{//run small resolution
			processpass_imgsc=t.blur(pbimg, sigma_start);
		}
		//Do the actual segmentation with seeds
		BufferedImage perpetrated_segmentation = segmentWithSeeds(processpass_imgsc, MAX_8_BIT, FOUR_NEIGHBOURS, shuffle, channel, seeds, seeds_fusion_distance, -1);
		seeds=collectSeeds(perpetrated_segmentation, 6, true);
		// ORing with the previous map keeps every edge found so far, and the dimension-2 unseeded
		// run on that union gives the new edge map.
		perpetrated_segmentation=segmentWithSeeds(ImageCombiner.or(new BufferedImage[]{previous_segmentation, ChannelUtils.dumpRedChannel(perpetrated_segmentation)}), MAX_8_BIT, FOUR_NEIGHBOURS, false, 2, null, 0, -1);
		previous_segmentation=ChannelUtils.dumpRedChannel(perpetrated_segmentation);
		sigma_start-=sd;
		if (save_intermediates){
			intermediates[i]=previous_segmentation;
		}
	}
	if (save_intermediates){
		ImageSaver.popJ(intermediates);
	}
	return previous_segmentation;
}

/**
 * Same shrinking-blur loop as segmentBatch, but every pass is unseeded with the ratio pass on. Odd
 * passes blur pbimg, which is the input pre-blurred with ImageTransformer.defaultSigma.
 */
public BufferedImage segmentBatchWithThreshold(BufferedImage input, int channel, double sigma_start, double sigma_end, int steps, boolean save_intermediates, boolean fireProgress, double ratio){
	ImageTransformer t = new ImageTransformer();
	BufferedImage pbimg = t.blur(input, ImageTransformer.defaultSigma);
	BufferedImage fullscale=t.blur(input, sigma_start);
	double sd= (sigma_start - sigma_end)/steps;
	//Add segmentation to list so we can retrieve everything...
	BufferedImage[] intermediates = (save_intermediates)?new BufferedImage[steps]:null;
	BufferedImage previous_segmentation=segmentWithSeeds(fullscale, MAX_8_BIT, FOUR_NEIGHBOURS, false,channel,null,0,ratio);
	previous_segmentation=ChannelUtils.dumpRedChannel(previous_segmentation);
	//**********************************
	//*                                                    *
	//*                LOOP                                  *
	//*                                                    *
	//**********************************
	for (int i=0;i<steps;i++){
		if (fireProgress){
			fireProgress(100*(i)/steps);
		}
		if (cancel){
			return null;
		}
		BufferedImage processpass_imgsc;
		if (i%2==0){//run on the input
			processpass_imgsc=t.blur(input, sigma_start);
		}
		else{//run on the pre-blurred input
			processpass_imgsc=t.blur(pbimg, sigma_start);
		}
		BufferedImage perpetrated_segmentation = segmentWithSeeds(processpass_imgsc, MAX_8_BIT, FOUR_NEIGHBOURS, false, channel, null, 0, ratio);
		perpetrated_segmentation=segmentWithSeeds(ImageCombiner.or(new BufferedImage[]{previous_segmentation, ChannelUtils.dumpRedChannel(perpetrated_segmentation)}), MAX_8_BIT, FOUR_NEIGHBOURS, false, 2, null, 0, -1);
		previous_segmentation=ChannelUtils.dumpRedChannel(perpetrated_segmentation);
		sigma_start-=sd;
		if (save_intermediates){
			intermediates[i]=previous_segmentation;
		}
	}
	if (save_intermediates){
		ImageSaver.popJ(intermediates);
	}
	return previous_segmentation;
}
/**
 * Manual test: loads the class's test image and blurs it at sigma 3, then runs one unseeded
 * segmentation with ratio 0.25 on dimension 2. It then sleeps 16 seconds and exits with status 0.
 */
public static void main(String[] args) {
	//*****************************************
	//*                                                  *
	//*                      TEST                          *
	//*                                                  *
	//*****************************************
	verbose_mode=true;
	BufferedImage img = CommonUtils.getTestImage(WatershedSegmenter.class);
	WatershedSegmenter segmenter = new WatershedSegmenter();
	System.out.println("here");
	img=new ImageTransformer().blur(img, 3);
	System.out.println("blurred");
	segmenter.segmentWithSeeds(img,MAX_8_BIT,FOUR_NEIGHBOURS,false,2,null,0,0.25);
	System.out.println("here2");
	try {
		Thread.sleep(16000);
	} catch (InterruptedException e1) {
		e1.printStackTrace();
	}
	System.exit(0);
	CommonUtils.openImageJ();
	ImageSaver.save(segmenter.segmentBatchWithThreshold(img, 1, 1.2, 0.6, 20, true,true,0.3), "D:/ultimate_mask.png");
	try {
		Thread.sleep(6000);
	} catch (Exception e) {
	}
	System.exit(0);
	
	BufferedImage img2= new ImageTransformer().blur(img, 2.2);
	BufferedImage temp=segmenter.segmentWithSeeds(img2,MAX_8_BIT,FOUR_NEIGHBOURS,false,1,null,0,-1.0);
	BufferedImage temp2=segmenter.segmentWithSeeds(img2,MAX_8_BIT,FOUR_NEIGHBOURS,false,1,null,0,0.4);
	ImageSaver.popJ(new BufferedImage[]{temp,temp2});
	try {
		Thread.sleep(6000);
	} catch (Exception e) {
	}
	System.exit(0);
	BufferedImage img3 = new WatershedSegmenter().segmentBatch(img2, 1, 2.5, 1, 0,30,12,true,true,true);
	ImageSaver.popJ(new BufferedImage[]{img3});
	try {
		Thread.sleep(12000);
	} catch (Exception e) {
	}
	System.exit(0);
	new WatershedSegmenter().segmentIterative(img2, 1, 1.7, 6,20);
	System.exit(0);
	ImageSaver.popJ(new WatershedSegmenter().segmentFourWay(img2, 1)+" "+new WatershedSegmenter().segmentFourWay(img2, 1));
	BufferedImage bi = new ImageTransformer().blur(img2, 6.6);
	BufferedImage pop = new WatershedSegmenter().segmentWithSeeds(bi,256,4,false, CommonUtils.getChannelIndex("ch2"),null,0,-1);
	new WatershedSegmenter().segmentWithSeeds(bi,256,4,true, CommonUtils.getChannelIndex("ch2"),null,0,-1);
	new WatershedSegmenter().segmentWithSeeds(bi,256,4,true, CommonUtils.getChannelIndex("ch2"),null,0,-1);
	
	
	new WatershedSegmenter().segmentThreePass(img2, 1, 6.6, 1.7, 6);
	img2 = new ImageTransformer().blur(img2, 1.7);
	
	BufferedImage pass2=new WatershedSegmenter().segmentTwoPass(img2, 1, 6.6, 1.7, 6);
	BufferedImage pass2a=new WatershedSegmenter().segmentTwoPass(img2, 1, 6.6, 1.3, 6);
	BufferedImage pass2b=new WatershedSegmenter().segmentTwoPass(img2, 1, 6.6, 2.1, 6);
	BufferedImage pass2W=new WatershedSegmenter().segmentTwoPassEightWay(img2, 1, 6.6, 1.7, 6);
	new WatershedSegmenter().segmentTwoPassEightWay(img2, 1, 6.6, 2.1, 6);
	BufferedImage combined =new WatershedSegmenter().segmentWithRefinement(img2, 1, 6.6, 1.7, 6);

	int x=pass2.getWidth(), y=pass2a.getHeight();
	BufferedImage tmp1=ChannelUtils.dumpRedChannel(pass2);
	BufferedImage tmp2=ChannelUtils.dumpRedChannel(pass2W);
	BufferedImage tmp3=ChannelUtils.dumpRedChannel(pass2b);
	BufferedImage intersectb = new MyBufferedImage(x, y, BufferedImage.TYPE_INT_RGB);

	for (int i=0;i<x;i++){
		for (int j=0;j<y;j++){
			int four_way=tmp1.getRGB(i, j);
			if (four_way==WHITE_RGB){
				if (four_way==tmp2.getRGB(i, j) || four_way==tmp3.getRGB(i, j)){
					intersectb.setRGB(i, j, WHITE_RGB);
				}
			}
		}
	}
	
	new WatershedSegmenter().voteMasks(2,intersectb, combined);
	new WatershedSegmenter().segmentCombined(img2, 1, 6.6, 1.7, 6);
	ArrayList<Point> seeds = new ArrayList<Point>();
	for (int i=0;i<100;i++){
		seeds.add(new Point((int)(Math.random()*x), (int)(Math.random()*y)));
	}
	BufferedImage out=new WatershedSegmenter().segmentFromSeedsFourWay(img2, seeds,10,CommonUtils.getChannelIndex("green"));
	ImageSaver.popJ(new BufferedImage[]{out,pop,img2});
	try {
		Thread.sleep(8000);
	} catch (Exception e) {
	}
	System.exit(0);
} 
}
