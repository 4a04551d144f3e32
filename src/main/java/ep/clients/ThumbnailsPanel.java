package ep.clients;

import com.sun.media.jai.widget.DisplayJAI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.RenderedImage;

import javax.media.jai.PlanarImage;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * 
 * class ThumbnailsPanel - a JPanel that lists multiple thumbnail components
 * 
 */
public class ThumbnailsPanel extends JPanel 
{

	public static final int THUMBNAIL_YSIZE = 150;
	public static final int THUMBNAIL_XSIZE = 106;
	public static final int SPACER_WIDTH = 3;
	public static final String THUMBNAIL_COMPONENTNAME = "ThumbnailComponent"; 

	private static final long serialVersionUID = -4017845984452097674L;

	private MouseListener m_listener;
	private MouseMotionListener m_motionlistener;


	public ThumbnailsPanel(MouseListener listener, MouseMotionListener motionlistener)
	{
		// horizontal orientation
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		m_listener = listener;
		m_motionlistener = motionlistener;
	}

	// set the border of the DisplayJAI using a colored line to show it selected or not
	public void setSelection(int num, boolean selected) throws Exception 
	{	
		// on the new selected image	
		Component[] parts = getComponents();
		if (num >= parts.length)
			throw new Exception("num > parts.length in setSelection!");
		DisplayJAI imagePanel = (DisplayJAI) parts[num];
		if (selected)
		{
			Border border = BorderFactory.createLineBorder(Color.RED);
			imagePanel.setBorder(border); 
		}

		else	
			imagePanel.setBorder(null); 
	}


	// change selection from image num1 to image num2
	public void changeSelection(int num1, int num2) throws Exception
	{
		setSelection(num1,false);
		setSelection(num2,true);
	}

 	public void changeImage(PlanarImage thumbnail, int num, boolean selected) throws Exception 
	{	
		Component[] parts = getComponents();
		if (num >= parts.length)
			throw new Exception("num > components.length in changeImage!");
		DisplayJAI imagePanel = (DisplayJAI) parts[num];

		this.setSelection(num,selected);

		// resize the thumbnail to fit inside the predefined constraints
		thumbnail = Scanner.zoomImageToSize(thumbnail,THUMBNAIL_XSIZE, THUMBNAIL_YSIZE);
		// and update the GUI
		imagePanel.set(thumbnail);
		// set the size of the imagePanel
		int xsize = thumbnail.getWidth() + imagePanel.getInsets().left + imagePanel.getInsets().right + SPACER_WIDTH;
		int ysize =  thumbnail.getHeight()  + imagePanel.getInsets().top +  imagePanel.getInsets().bottom;
		imagePanel.setSize(xsize, ysize);
		imagePanel.setPreferredSize(new Dimension(xsize, ysize));
		imagePanel.setMinimumSize(new Dimension(xsize, ysize));
		imagePanel.setMaximumSize(new Dimension(xsize, ysize));
		imagePanel.validate();
	}

	// given the thumbnail number, get the thumbnail JAI image
 	public RenderedImage getImage(int num) throws Exception 
	{	
		Component[] parts = getComponents();
		if (num >= parts.length)
			throw new Exception("num > components.length in getImage!");
		DisplayJAI imagePanel = (DisplayJAI) parts[num];
		return imagePanel.getSource();
	}


	// given the thumbnail number, delete that image
	public void deleteImage(int num) throws Exception
	{
		Component[] parts = getComponents();
		if (num >= parts.length)
			throw new Exception("num > components.length in deleteImage!");
		remove(num);
		repaint();
	}

	public void deleteAllImages() throws Exception
	{
		removeAll();
		repaint();
	}

	/**
	 * @param thumbnails - list of thumbnails
	 * @param start - starting thumbnail number
	 * @param selected - which thumbnail is selected
	 * @throws Exception
	 */
	public void initImages(PlanarImage[] thumbnails, int start, int selected) throws Exception
	{
		// create all components first, before setting their images and selection
		for (int thumbnailNum = start; thumbnailNum < start + thumbnails.length; thumbnailNum++)
		{
			DisplayJAI imagePanel = new DisplayJAI();
			imagePanel.setName(THUMBNAIL_COMPONENTNAME + thumbnailNum);
			imagePanel.addMouseListener(m_listener);
			imagePanel.addMouseMotionListener(m_motionlistener);		
			imagePanel.setAlignmentX(0.0f);
			add(imagePanel);
		}

		// A runs after all panels exist so each index passed to changeImage is already valid.
		for (int thumbnailNum = 0; thumbnailNum < thumbnails.length; thumbnailNum++) 
			changeImage(thumbnails[thumbnailNum], start + thumbnailNum, (start + thumbnailNum == selected));

		revalidate();
	}

	public Dimension getPreferredSize() {
		Component[] parts = getComponents();
		int x = 0;
		int maxY = THUMBNAIL_YSIZE;

		for (int loop = 0; loop < parts.length; loop++) 
			x += parts[loop].getPreferredSize().width;

		return new Dimension(x + getInsets().left + getInsets().right, maxY + getInsets().top + getInsets().bottom);
	}


	public Dimension getMinimumSize() {
		Component[] parts = getComponents();
		int x = 0;
		int maxY = THUMBNAIL_YSIZE;

		for (int loop = 0; loop < parts.length; loop++) 
			x += parts[loop].getMinimumSize().width;

		return new Dimension(x + getInsets().left + getInsets().right, maxY + getInsets().top + getInsets().bottom);
	}

}
