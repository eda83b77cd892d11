/*
 * Collects the ids of selected cells or bonds for one image. Callers first set the mode flags,
 * image index, selected cells and chosen colors through the setters, then call loadCellIds. When
 * not reading from an image file, it queries the tracked_cells or tracked_bonds table of that
 * image's TA.db and keeps the ids whose color is chosen. Otherwise it has a CellBoundaryPlotter
 * collect the ids from identity or boundary images. frameIndex and finished are only stored and
 * returned here.
 */
package GUIs;

import Commons.CommonUtils;
import Commons.Loader;

import DB.MySQLDatabseHandler;

import java.awt.image.BufferedImage;
import java.sql.ResultSet;
import java.util.ArrayList;

import obfuscated.CellBoundaryPlotter;

public class TrackedCellsLoader
{
  int frameIndex;
  boolean finished;
  boolean fromImageFile;
  int imageIndex;
  boolean cellMode;
  ArrayList selectedCells;
  ArrayList chosenColors;
  /**
   * Errors are printed, not thrown, so on failure the caller gets whatever list was built so far,
   * which is often empty.
   */
  public ArrayList loadCellIds(String fileName)
  {
    ArrayList selectedCellIds=new ArrayList();
    MySQLDatabseHandler db=null;
    try
    {
      // The database path is the name CommonUtils.getName derives from the file name plus
      // "/TA.db", so each image has its own database.
      db=new MySQLDatabseHandler(CommonUtils.getName(fileName)+"/TA.db");
      ResultSet qresult=null;
      // A query runs only when fromImageFile is false and the table for the current mode exists.
      // For example, cellMode false with no tracked_bonds table leaves qresult null, so the image
      // branch collects ids from boundaryPlotter.tif.
      if((cellMode)&&(!fromImageFile)&&(db.containsTable("tracked_cells")))
      {
        qresult=db.executeQueryAndGetResultset("SELECT * FROM tracked_cells");
      }
      else
      {
        if((!cellMode)&&(!fromImageFile)&&(db.containsTable("tracked_bonds")))
        {
          qresult=db.executeQueryAndGetResultset("SELECT * FROM tracked_bonds");
        }
      }
      if(qresult!=null)
      {
        ArrayList[] result=db.getColumns(qresult);
        ArrayList allCellIds=db.toArrayListInteger(result,0);
        ArrayList cellColors=db.toArrayListInteger(result,1);
        // Column 0 holds the ids and column 1 their colors, index-aligned; a row is kept only when
        // its color is chosen, so with no chosen colors the result is empty.
        for(int i=0;i<cellColors.size();i++)
        {
          int currentColor=((Integer)cellColors.get(i)).intValue();    
          if(isChosenColor(currentColor))
          {
            selectedCellIds.add(allCellIds.get(i));
          }
        }
      }
      else
      {
        // no tracking table available: take the ids from the stored images
        CellBoundaryPlotter plotter=new CellBoundaryPlotter();
        if(fromImageFile)
        {
          Loader loader=new Loader();
          // Only this branch uses imageIndex, turning it into a file name in the same folder; the
          // selectedCells field is ignored here.
          BufferedImage cellBoundaries=loader.load(CommonUtils.getName(fileName)+"/"+CommonUtils.indexToFileName(imageIndex));
          ArrayList cellBoundaryList=plotter.extractCellList(cellBoundaries);
          selectedCellIds=plotter.collectIds(fileName,cellBoundaryList,"cell_identity.tif",false);
        }
        else
        {
          if(cellMode)
          {
            selectedCellIds=plotter.collectIds(fileName,selectedCells,"cell_identity.tif",false);
          }
          else
          {
            selectedCellIds=plotter.collectIds(fileName,selectedCells,"boundaryPlotter.tif",false);
          }
        }
      }
      // The result set is closed before the finally block closes the database, and a failure to
      // close it is ignored.
      if(qresult!=null)
      {
        try
        {
          qresult.close();
          qresult=null;
        }
        catch(Exception ex)
        {
        }
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      // This runs on success and on failure, so the database handle is released either way; close
      // errors are swallowed so the list is still returned.
      try
      {
        if(db!=null)
        {
          db.closeDb();
          db=null;
        }
      }
      catch(Exception ex)
      {
      }
      ;
    }
    return selectedCellIds;
  }
  public int getFrameIndex()
  {
    return frameIndex;
  }
  public void setFrameIndex(int frameIndex)
  {
    this.frameIndex=frameIndex;
  }
  public boolean getFromImageFile()
  {
    return this.fromImageFile;
  }
  public void setFromImageFile(boolean fromImageFile)
  {
    this.fromImageFile=fromImageFile;
  }
  public int getImageIndex()
  {
    return this.imageIndex;
  }
  public void setImageIndex(int i)
  {
    this.imageIndex=i;
  }
  public boolean getCellMode()
  {
    return this.cellMode;
  }
  public void setCellMode(boolean cellMode)
  {
    this.cellMode=cellMode;
  }
  public ArrayList getSelectedCells()
  {
    return this.selectedCells;
  }
  public void setSelectedCells(ArrayList selectedCells)
  {
    this.selectedCells=selectedCells;
  }
  public ArrayList getChosenColors()
  {
    return this.chosenColors;
  }
  public void setChosenColors(ArrayList chosenColors)
  {

    this.chosenColors=chosenColors;
  }
  public boolean getFinished()
  {
    return this.finished;
  }
  public void setFinished(boolean finished)
  {
    this.finished=finished;
  }
  /**
   * Null and empty both count as no chosen color, so every row is dropped. The int is boxed, so
   * contains matches only Integer entries.
   */
  public boolean isChosenColor(int color)
  {
    if((chosenColors==null)||(chosenColors.isEmpty()))
    {
      return false; 
    }
    else
    {
      return chosenColors.contains(color); 
    }
  }
  /**
   * This is exactly the guard that makes isChosenColor return false for every color.
   */
  public boolean hasNoChosenColors()
  {
    return((chosenColors==null)||(chosenColors.isEmpty()));
  }
  public static void main(String[] args)
  {
    
  }
}
