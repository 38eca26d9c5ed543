package si.brirarel.razglednica.util;

import android.graphics.Paint;
import android.graphics.Point;

import java.util.Vector;

/**
 * Class BoxText for Android
 */
public class BoxText
{
	/** Tag for logging */ 
	@SuppressWarnings("unused")
	private static String TAG = "BoxText";
		
	/** Starting x and y coordinates of text */
	private Point startPoint;
	
	/** Ending x and y coordinates of text */
	private Point endPoint;
	
	/** Box text which was changey into styled string according 
	 * to width of box and font used */
	private Vector<String> text;
	
	
	public BoxText()
	{
		// One empty line, so callers always find at least one entry; both points stay null.
		this.text = new Vector<String>(1);
		text.addElement("");
	}
	/** A constructor creating BoxText with given properties
	 * 
	 * @param SPoint The starting x and y points of box text
	 * @param text The textual representation
	 */
	public BoxText(Point SPoint, Vector<String> text)
	{
		this.startPoint = SPoint;
		this.text = text;
	}
	/** A constructor with starting point
	 * 
	 * @param SPoint The start of box text
	 */
	public BoxText(Point SPoint)
	{
		// The text stays null until setBoxText is called.
		this.startPoint = SPoint;
	}
	/** Gets starting point
	 * 
	 * @return Starting points
	 */
	public Point getStartPoint()
	{
		return this.startPoint;
	}
	/** Gets ending point
	 * 
	 * @return Ending points
	 */
	public Point getEndPoint()
	{
		return this.endPoint;
	}
	/** Gets boxed text
	 * @return
	 */
	public Vector<String> getBoxxedText()
	{
		return this.text;
	}
	/** Sets start point
	 */
	public void setStartPoint(Point SPoint)
	{
		this.startPoint = SPoint;
	}
	/** Sets end point
	 * 
	 * @param EPoint
	 */
	public void setEndPoint(Point EPoint)
	{
		this.endPoint = EPoint;
	}
	/** Sets change text
	 * @param text
	 */
	public void setBoxText(Vector<String> text)
	{
		this.text = text;
	}
	/**
	 * Wraps text in 'box' of given width (allowedWidth) and computes position of last letter
	 *  
	 * @param text The textual string representation
	 * @param allowedWidth Width of desired box
	 * @param x Starting offset on x axis
	 * @param y Starting offset on y axis
	 * @param fontUsed Font used for text
	 * @return
	 */
	public static BoxText wrapTextInBox(String text, float allowedWidth, int x, int y, Paint fontUsed)
	{
		Vector<String> boxText;
		boolean onlyOneWord = true;
		boolean currentlyNewline = false;
		String currentWord = "";
		String line="";
		int currentoffset = 0;
		int repeat = 0;
		int xPoint = x;
		int yPoint = y;
		BoxText tmpBox;
		float textLength = 0;
		Paint currentFont = fontUsed;

		// If text is null, return empty box text
		if (text == null)
		{
			// Null text gives a single empty line and null start and end points.
			tmpBox = new BoxText();
			return tmpBox;
		}
			
		// Vector to hold all lines of text
		boxText = new Vector<String>(3);
		
		// Add first line
		line = "";
		// The first line starts at x, so it only has allowedWidth minus x of room; after a wrap
		// the width resets to 0 and later lines get the full allowedWidth.
		float currentWidth = xPoint ;
		
		// Length of empty space
		float spaceadvance = currentFont.measureText(" ");
		
		// Get positions of white spaces in text and newlines
		int spaceoffset = text.indexOf(" ");
		int newlineoffset = text.indexOf('\n');
		
		// Local variables used to navigate through substrings of our text
		int restOfText = 0;
		
		// Each pass consumes whichever space or newline comes first; once one kind is not found it
		// is never searched for again.
		while(-1 != spaceoffset || -1!=newlineoffset)
		{
			// Get substring between current offset and offset of next space
			// or new line
			
			// A space or newline was found, so text holds more than one word
			onlyOneWord = false;
			
			// Marks if current substring is terminated by newline 
			currentlyNewline = false;
			
			// Each pass consumes at least one character, so more passes than the text has
			// characters means something is wrong; break out of while
			repeat++;
			if (repeat > text.length())
			{
				break;
			}
			
			// If we have both - a newline and a space 
			if (-1 != spaceoffset && -1!=newlineoffset && spaceoffset < newlineoffset) 
			{
				// .. then we first find out if there was a newline or a space
				// closer to current beginning of offset. 
				currentlyNewline = false;
				currentWord = text.substring(currentoffset, spaceoffset);
			}
			else if (-1 != spaceoffset && -1!=newlineoffset && newlineoffset < spaceoffset)
			{
				currentlyNewline = true;
				currentWord = text.substring(currentoffset, newlineoffset);
			}
			else if (-1 != spaceoffset) 
			{
				currentlyNewline = false;
				currentWord = text.substring(currentoffset, spaceoffset);
			}
			else if (-1 != newlineoffset)
			{
				currentlyNewline = true;
				currentWord = text.substring(currentoffset, newlineoffset);
			}
			
			
			// Get advance of current string
			textLength = currentFont.measureText(currentWord);
				
			// If substring wouldn't fit into current box or we have a newline in it
			if( 	currentWidth + textLength > allowedWidth
					||
					currentlyNewline
					
			)
			{
				// increment Y point
				yPoint += (Math.abs(currentFont.getFontMetrics().bottom) + Math.abs(currentFont.getFontMetrics().top));
				
				// If we have a newline in substring we just need to construct substring
				if (currentlyNewline)
				{
					// A word ended by a newline stays on the current line even if it is too wide;
					// the line is then closed and the next one starts empty.
					line += (currentWord+" ");
				}
				
				// Add old line to list of other lines
				boxText.addElement(line);
				// Reset current line to empty string
				currentWidth = 0;
				line = "";
				
				// If we didn't terminate our substring with newline
				if (!currentlyNewline)
				{
					// A word that caused a width wrap opens the new line instead.
					line += (currentWord+" ");
					currentWidth += (textLength + spaceadvance);
				}
			}
			else
			{
				line += (currentWord+" ");
				currentWidth += (textLength + spaceadvance);
			}

			// Increment offset to start at the next position, depending what was the smallest
			// position found
			if (-1 != spaceoffset && -1!=newlineoffset && spaceoffset < newlineoffset)
			{
				currentoffset = spaceoffset+1;
			}
			else if (-1 != spaceoffset && -1!=newlineoffset && newlineoffset < spaceoffset)
			{
				currentoffset = newlineoffset+1;
			}
			else if (-1 != spaceoffset) {
				currentoffset = spaceoffset+1;
			}
			else if (-1 != newlineoffset)
			{
				currentoffset = newlineoffset+1;
			}
			
			// Get position of next white space
			if (-1 != spaceoffset)
			{
				spaceoffset = text.indexOf(" ", currentoffset);
			}
			// Get position of next newline
			if (-1 != newlineoffset)
			{
				newlineoffset = text.indexOf('\n', currentoffset);
			}
		}
		
		// When we've arrived here, we have one last word.
		// Get the index of last char of last word from original text
		restOfText = text.length();
		// Get the string
		currentWord = text.substring(currentoffset, restOfText);
		// measure its width
		textLength = currentFont.measureText(currentWord);
		
		// Check if word contain newline
		boolean containsNewline = containsNewline(currentWord);
		
		// If we don't fit in remaining space
		if (currentWidth + textLength > allowedWidth || containsNewline)
		{
			yPoint += (Math.abs(currentFont.getFontMetrics().bottom) + Math.abs(currentFont.getFontMetrics().top));

			
			// If text contains no white space, we have a single word on this string
			if (spaceoffset == -1 && onlyOneWord) {
				// onlyOneWord still true means the text had no space or newline at all; a single
				// word too wide for the first line moves to the next row at x 0, and the start
				// point follows it.
				xPoint = 0;
				y = yPoint;
				line+=currentWord;
			}
			
			// Add old line to list of other lines
			boxText.addElement(line);
			
			// Reset current line to empty string
			line = "";
			line+=currentWord;
			currentWidth = 0 + textLength;
			// With several words the final word gets its own line; in the single-word case it was
			// already added above.
			if (!onlyOneWord)
			{
				boxText.addElement(line);
			}
		}
		else 
		{
			line+=currentWord;
			currentWidth += textLength;
			// Add last line
			boxText.addElement(line);
		}
			
			tmpBox = new BoxText();
			
			tmpBox.setStartPoint(new Point(xPoint,y));
			// The end point is the last line's width in pixels, truncated to int, and the final y.
			// Example: x 20, allowedWidth 100, space 5, "ab cd" with each word 30 wide gives one
			// line "ab cd" and end x 85.
			tmpBox.setEndPoint(new Point((int)currentWidth,yPoint));
			
			tmpBox.setBoxText(boxText);
			
			return tmpBox;
		}
	
	/** Private method to check if word contains newline 
	 * 
	 * @param word Word to be checked
	 * @return True if it contains newline, false otherwise
	 */
	private static boolean containsNewline(String word)
	{
		// A newline can only reach this check when the loop stopped at its cap, since otherwise
		// the loop runs until no newline is left after the offset.
		for (char chara : word.toCharArray())
		{
			if (chara == '\n')
			{
				return true;
			}
		}
		return false;
	}
}
