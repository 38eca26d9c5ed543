/*
 * Builds and restyles the app's inflated buttons and the screen header, paints the receiver's
 * address and message onto a postcard bitmap, and picks the next screen from what MMSbody already
 * holds. Every public pushButton variant goes through one private pushButton, which inflates a
 * layout, sets label, listener, margins and text size, and applies a beacon through changeBeacon
 * before adding the view; changeBeacon and changeText can restyle the same button later. Static
 * state is shared across callers: text sizes that initSizes replaces, the last postcard bitmap
 * that drawOnPostcard recycles before drawing anew, and a cached header typeface.
 */
package si.brirarel.razglednica.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import si.brirarel.razglednica.MMSRazglednica;
import si.brirarel.razglednica.MMSbody;
import si.brirarel.razglednica.R;
import si.brirarel.razglednica.contact.AddContact;
import si.brirarel.razglednica.contact.AddMessage;
import si.brirarel.razglednica.contact.AddPicture;
import si.brirarel.razglednica.contact.EditContact;
import si.brirarel.razglednica.data.Receiver;

public class LayoutHelper {

    private static final String TAG = "LayoutHelper";

    /**
     * Beacon codes passed to changeBeacon; 1 to 6 only swap the small icon, 7 and 8 also restyle
     * the button, and any other value except BEACON_NONE falls back to the white box icon.
     */
    public static final int BEACON_WHITE_BOX = 1;
    public static final int BEACON_WHITE_TICK = 2;
    public static final int BEACON_WHITE_CROSS = 3;
    public static final int BEACON_BLACK_BOX = 4;
    public static final int BEACON_BLACK_TICK = 5;
    public static final int BEACON_BLACK_CROSS = 6;
    public static final int BEACON_SEND_NOT_OK = 7;
    public static final int BEACON_SEND_OK = 8;
    
    public static final int BEACON_NONE = -1;
    /**
     * Side in dp of the square beacon icon; changeBeacon sets it on every call before its switch,
     * so a button shrinks back after having had the larger BEACON_SEND_OK icon.
     */
    private static final int BEACON_NORMAL_SIZE = 21;
    
    // Predefined margins. Used only in order to readibility.
    public static final int LEFT_BUTTON_MARGIN = 18;
    public static final int RIGHT_BUTTON_MARGIN = 18;
    /**
     * All three margins are dp and are converted to pixels in pushButton; the bottom one is used
     * only when bmFlag is true.
     */
    public static final int BOTTOM_BUTTON_MARGIN = 16;
    
    
    /**
     * Sizes in sp used until initSizes reads them from integer resources; being static, the new
     * values apply to every button and header built afterwards.
     */
    private static int NORMAL_BUTTON_TEXT_SIZE = 10;
    private static int NORMAL_HEADER_TEXT_SIZE = 12;

    /**
     * Call this before building buttons or headers, otherwise they get the defaults 10 and 12.
     */
    public static void initSizes(Context context){
        NORMAL_BUTTON_TEXT_SIZE = context.getResources().getInteger(R.integer.buttonTextNormal);
        NORMAL_HEADER_TEXT_SIZE = context.getResources().getInteger(R.integer.headerTextNormal);
    }
    
    /**
     * The context is not used; the return value is always true.
     */
    public static boolean changeButtonLook(Context context, View button, int toButtonLook){
        button.setBackgroundResource(toButtonLook);
        return true;
    }

    /**
     * width is handed unchanged to LinearLayout.LayoutParams, so it may be a pixel count or a
     * LayoutParams constant.
     */
    public static View pushButton(Context context, ViewGroup layout, int textResource, 
                                  View.OnClickListener clickListener, int beaconType, int width) {
        return pushButton(context, R.layout.main_button_layout, layout, textResource, clickListener, beaconType, width, true);
    }

    public static View pushButton(Context context, ViewGroup layout, int textResource, 
                                  View.OnClickListener clickListener, int beaconType) {
        return pushButton(context, R.layout.main_button_layout, layout, textResource, clickListener, beaconType, ViewGroup.LayoutParams.MATCH_PARENT, true);
    }

    public static View pushFatButton(Context context, ViewGroup layout, int textResource, 
                                  View.OnClickListener clickListener, int beaconType) {
        return pushButton(context, R.layout.main_button_fat_layout, layout, textResource, clickListener, beaconType, ViewGroup.LayoutParams.MATCH_PARENT, true);
    }

    public static View pushButtonInvert(Context context, ViewGroup layout, int textResource, 
                                  View.OnClickListener clickListener, int beaconType) {
        return pushButton(context, R.layout.main_button_invert_layout, layout, textResource, clickListener, beaconType, ViewGroup.LayoutParams.MATCH_PARENT, true);     
    }
    
    public static View pushFatButtonInvert(Context context, ViewGroup layout, int textResource, 
                                  View.OnClickListener clickListener, int beaconType) {
        return pushButton(context, R.layout.main_button_fat_invert_layout, layout, textResource, clickListener, beaconType, ViewGroup.LayoutParams.MATCH_PARENT, true);     
    }
    
    /**
     * Only overload that lets the caller drop the bottom margin by passing bmFlag false.
     */
    public static View pushButton(Context context, LinearLayout layout, int textResource, 
                                  View.OnClickListener clickListener, int beaconType, boolean bmFlag) {
        return pushButton(context, R.layout.main_button_layout, layout, textResource, clickListener, beaconType, ViewGroup.LayoutParams.MATCH_PARENT, bmFlag);
    }


    public static View pushButtonInvert(Context context, ViewGroup layout, int textResource, 
                                  View.OnClickListener clickListener, int beaconType, int width) {
        return pushButton(context, R.layout.main_button_invert_layout, layout, textResource, clickListener, beaconType, width, true);     
    }
    
    /**
     * buttonLayout must contain views with ids text and beacon_sign, because the label and
     * changeBeacon look them up and use them without null checks.
     */
    private static View pushButton(Context context, int buttonLayout, ViewGroup layout, int textResource, 
                                  View.OnClickListener clickListener, int beaconType, int width, boolean bmFlag) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout's root parameters are not used; the params
        // built below are the ones addView applies.
        View button = inflater.inflate(buttonLayout, null);

        TextView btnLabel = (TextView)button.findViewById(R.id.text);
        btnLabel.setText(textResource);

        button.setOnClickListener(clickListener);
        button.setFocusable(true);
        button.setClickable(true);

        // width is a pixel width or a LayoutParams constant such as MATCH_PARENT.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts dp to pixels with the screen density and truncates: at density 2.0 the side
        // margins become 36 px and the bottom margin 32 px.
        float leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LEFT_BUTTON_MARGIN, context.getResources().getDisplayMetrics());
        float rightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, RIGHT_BUTTON_MARGIN, context.getResources().getDisplayMetrics());
        float bottomMargin = 0;
        if(bmFlag) bottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BOTTOM_BUTTON_MARGIN, context.getResources().getDisplayMetrics());
        params.setMargins((int)leftMargin, 0, (int)rightMargin, (int)bottomMargin);

        // Converts the sp size to pixels once and sets it in pixels; with a scaled density of 1.5
        // a size of 10 becomes 15 px.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, NORMAL_BUTTON_TEXT_SIZE, context.getResources().getDisplayMetrics());
        btnLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        
        // The beacon is set before the button is added, so its first layout already has the icon
        // size and image.
        changeBeacon(button, beaconType); 
        layout.addView(button, params);
        return button;
    }
    
    /**
     * Unlike pushButton, the size here is taken as sp straight from the caller, not from
     * NORMAL_BUTTON_TEXT_SIZE.
     */
    public static void buttonSetTextSize(View button, int size){
        TextView btnLabel = (TextView)button.findViewById(R.id.text);
        btnLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public static boolean changeBeacon(View button, int changeType) {
        ImageView iv = (ImageView)button.findViewById(R.id.beacon_sign);
        TextView btnLabel = (TextView)button.findViewById(R.id.text);
        // The existing params object is changed in place and then set again at the end of the
        // method, so the new size causes a new layout.
        ViewGroup.LayoutParams params = iv.getLayoutParams();
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BEACON_NORMAL_SIZE, button.getResources()
                .getDisplayMetrics());
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BEACON_NORMAL_SIZE, button.getResources()
                .getDisplayMetrics());

        switch(changeType) {
            case BEACON_NONE:
                iv.setImageResource(android.R.color.transparent);
                break;

            case BEACON_WHITE_BOX:
                iv.setImageResource(R.drawable.beacon_white_box);
                break;

            case BEACON_WHITE_TICK:
                iv.setImageResource(R.drawable.beacon_white_tick);
                break;

            case BEACON_WHITE_CROSS:
                iv.setImageResource(R.drawable.beacon_white_cross);
                break;

            case BEACON_BLACK_BOX:
                iv.setImageResource(R.drawable.beacon_black_box);
                break;

            case BEACON_BLACK_TICK:
                iv.setImageResource(R.drawable.beacon_black_tick);
                break;

            case BEACON_BLACK_CROSS:
                iv.setImageResource(R.drawable.beacon_black_cross);
                break;

            // Failed send state: inverted background, normal text colour and the black box icon at
            // the square size.
            case BEACON_SEND_NOT_OK:
                button.setBackgroundResource(R.drawable.main_button_invert);
                btnLabel.setTextColor(button.getResources().getColor(R.color.text_normal));
                iv.setImageResource(R.drawable.beacon_black_box);
                break;

            // Successful send state: normal background, inverted text colour and a wider 42 by 32
            // dp icon that replaces the square size set above.
            case BEACON_SEND_OK:
                button.setBackgroundResource(R.drawable.main_button);
                btnLabel.setTextColor(button.getResources().getColor(R.color.text_invert));

                final int BEACON_SEND_WIDTH = 42;
                final int BEACON_SEND_HEIGHT = 32;
                params.width  = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BEACON_SEND_WIDTH, button.getResources().getDisplayMetrics());
                params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BEACON_SEND_HEIGHT, button.getResources().getDisplayMetrics());

                iv.setImageResource(R.drawable.beacon_all_data_ok);
                break;

            // Unknown codes show the white box without touching background or text colour.
            default:
                iv.setImageResource(R.drawable.beacon_white_box);
                break;
        }
        iv.setLayoutParams(params);
                                                    
        return true;
    }

    /**
     * Swaps only the label text; the beacon and styling stay as they are.
     */
    public static boolean changeText(View button, int resourceId) {
        TextView btnLabel = (TextView)button.findViewById(R.id.text);
        btnLabel.setText(resourceId);
        return true;
    }
    
    /**
     * The activity's content must hold header_title; bold style and size are applied first, then
     * changeHeaderFont sets the cached typeface on the same view.
     */
    public static boolean setHeader(Activity context, int textResourceID){
        TextView title = (TextView) context.findViewById(R.id.header_title);
        title.setText(textResourceID);

        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, NORMAL_HEADER_TEXT_SIZE, context.getResources().getDisplayMetrics());
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        changeHeaderFont(context);
        
        return true;
    }
    
    /**
     * Bitmap currently shown in the postcard view, kept so the next draw can free it.
     */
    private static Bitmap oldPostcardBitmap = null;
    /**
     * The field is cleared after recycling, so further calls do nothing until a new postcard is
     * drawn.
     */
    public static boolean recyclePostcard(){
        if(oldPostcardBitmap != null){
            oldPostcardBitmap.recycle();
            oldPostcardBitmap = null;
        }
        return true;
    }

    /**
     * Draws the card from MMSbody's static fields, so those must be filled before calling; it
     * needs an ImageView with id currentCard in the activity.
     */
    public static boolean drawOnPostcard(Activity context) {
        // The first receiver's data is copied into MMSbody's address fields, so the getters below
        // read it; with no receivers, whatever MMSbody already holds is drawn.
        if (MMSbody.getReceivers().size() != 0) { 
            // Put the first person directly into the razglednica.
            Receiver show = (Receiver) MMSbody.getReceivers().get(0);
            MMSbody.setNaslovnik(show.getFirst_name(), show.getStreet(),
                                 show.getCity(), show.getCountry());
        }

        ImageView postcard = (ImageView) context.findViewById(R.id.currentCard);
        // The view drops the old bitmap before it is recycled, so it never tries to draw a
        // recycled bitmap.
        postcard.setImageBitmap(null);

        recyclePostcard();
        // The base image is decoded fresh on each call, so earlier text never stays on the new
        // card.
        Bitmap postcardImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.main_razglednica);

        Canvas canvas;
        // A Canvas cannot be built on an immutable bitmap; when construction throws, the bitmap is
        // copied into a mutable ARGB_8888 one and the canvas is built on that.
        try {
            canvas = new Canvas(postcardImage);
        } catch (Exception exception) {
            Log.d(TAG, "Will have to copy the bitmap to mutable bitmap(the one I'm working with is immutable means that the data of the object can't be changed).");
            postcardImage = postcardImage.copy(Bitmap.Config.ARGB_8888, true);
            canvas = new Canvas(postcardImage);
        }

        Paint paint = new Paint();

        // Text size follows the image height: an image 800 px tall gives 50 px text.
        paint.setTextSize(postcardImage.getHeight() / 16.0f);
        paint.setAntiAlias(true);

        // Initial offset for horizontal text.
        float horizontalOffset = postcardImage.getWidth() / 1.8492f;

        // This is the maximum size of the receiver text.
        float avalibleSize = 0.32f*postcardImage.getWidth();

        // Each address line is drawn only when non-null and non-empty and is cut to the available
        // width, 32 percent of the image width; for an image 800 px tall the baselines fall at
        // about 431.8, 500, 572.6 and 640.9 px for name, address, postal line and country.
        if ( (MMSbody.getName() != null) && !(MMSbody.getName().equals("")) ) {
            float width = paint.measureText(MMSbody.getName());

            if (width > avalibleSize) {
                String cutText = cutTextToByCharacter(avalibleSize, MMSbody.getName(), paint);
                canvas.drawText(cutText, horizontalOffset, postcardImage.getHeight() / 1.8526f, paint);
            } else
                canvas.drawText(MMSbody.getName(), horizontalOffset, postcardImage.getHeight() / 1.8526f, paint);
        }

        if ( (MMSbody.getAddress() != null) && !(MMSbody.getAddress().equals("")) ) {
            float width = paint.measureText(MMSbody.getAddress());
            if (width > avalibleSize) {
                String cutText = cutTextToByCharacter(avalibleSize, MMSbody.getAddress(), paint);
                canvas.drawText(cutText, horizontalOffset, postcardImage.getHeight() / 1.6f, paint);
            } else
                canvas.drawText(MMSbody.getAddress(), horizontalOffset, postcardImage.getHeight() / 1.6f, paint);
        }

        if ( (MMSbody.getPostal() != null) && !(MMSbody.getPostal().equals("")) ) {
            float width = paint.measureText(MMSbody.getPostal());
            if (width > avalibleSize) {
                String cutText = cutTextToByCharacter(avalibleSize, MMSbody.getPostal(), paint);
                canvas.drawText(cutText, horizontalOffset, postcardImage.getHeight() / 1.3971f, paint);
            } else
                canvas.drawText(MMSbody.getPostal(), horizontalOffset, postcardImage.getHeight() / 1.3971f, paint);
        }

        // The country line is drawn without any width check.
        if ( (MMSbody.getCountry() != null) && !(MMSbody.getCountry().equals("")) ) {
            // XXX There might be a problem with postal-code and country size.
            // I believe that they are small enough.
            canvas.drawText(MMSbody.getCountry(), horizontalOffset, postcardImage.getHeight() / 1.2482f, paint);
        }

        if ( (MMSbody.getBody() != null) && !(MMSbody.getBody().equals("")) ) {
            // Offest of the box.
            float startY = 0.3f * postcardImage.getHeight();
            // The message box spans 30 to 80 percent of the height: for an 800 px tall image, 240
            // to 640 px, so 400 px of room.
            float stopY = 0.8f * postcardImage.getHeight();
            
            // The wrap width is taken from the height: 440 px for an image 800 px tall.
            float avalibleWidth = postcardImage.getHeight() * 0.55f;
         
            BoxText bText = BoxText.wrapTextInBox(MMSbody.getBody(), avalibleWidth, 0, 0, paint);
            Vector<String> strings = bText.getBoxxedText();

            // Line height is the sum of the absolute top and bottom font metrics, that is the full
            // extent of one line of text.
            float lineHeight = Math.abs(paint.getFontMetrics().bottom) + Math.abs(paint.getFontMetrics().top);

            // Only as many wrapped lines as fit the box are drawn: with 400 px of room and a 60 px
            // line height that is 6 lines, even if wrapping produced 10.
            int repeats;
            if ((stopY - startY) < (strings.size() * lineHeight)) {
                repeats = (int) ((stopY - startY) / lineHeight);
            } else {
                repeats = strings.size();
            }

            float vOffset = startY;

            float padding = 2; // This is the padding between the lines.
            // The message is drawn from 3 percent of the width, left of the address column.
            horizontalOffset = postcardImage.getWidth() * 0.03f;

            for (int i = 0; i < repeats; ++i) {
                // If the text is too big, we'll cut it.
                if (paint.measureText(strings.get(i)) > avalibleWidth) {
                    String cutText = cutTextToByCharacter(avalibleWidth, strings.get(i), paint);
                    canvas.drawText(cutText, horizontalOffset, vOffset, paint);
                } else {
                    // When lines were dropped, the last drawn line gets "..." appended: with 10
                    // lines and repeats 6, at i 5 the check 5 != 9 holds.
                    if ((repeats - 1) == i && (repeats - 1 != strings.size() - 1)) {
                        canvas.drawText(strings.get(i) + "...", horizontalOffset, vOffset, paint);
                    } else {
                        canvas.drawText(strings.get(i), horizontalOffset, vOffset, paint);
                    }
                }

                // Baselines advance by line height plus 2 px of padding.
                vOffset += padding + lineHeight;
             }
        }

        postcard.setImageBitmap(postcardImage);

        // Kept so the next drawOnPostcard or a recyclePostcard call can free it.
        oldPostcardBitmap = postcardImage;
        
        return true;
    }

    public static boolean hideHeaderLogo(Activity activity) {

        ImageView logo = (ImageView) activity.findViewById(R.id.header_logo);
        // GONE also removes the space the logo took in the header.
        logo.setVisibility(View.GONE);
        
        return true;
    }
    
    /**
     * Loaded once and then shared by every activity that sets the header font.
     */
    private static Typeface mTypeFace = null;
    
    public static boolean changeHeaderFont(Activity activity){
        TextView tv = (TextView) activity.findViewById(R.id.header_title);
        
        tv.setTypeface(getHelveticaLT(activity));
      return true;
    }
    
    /**
     * The font file is read from assets only on the first call; later calls return the same
     * Typeface object.
     */
    private static Typeface getHelveticaLT(Activity activity){
        if(mTypeFace == null){
            mTypeFace = Typeface.createFromAsset(activity.getAssets(), "fonts/HelveticaNeueLTCom-Lt.ttf");
        }
                
        return mTypeFace; 
    }
    
    
    /**
     * This function creates a substring of text.
     * 
     * The function selects a range. It calculates the width of
     * the substring it had selected. If the width isn't good enough, it
     * calculates again with new substring size until a decent substring is 
     * found. If a decent substring is found, the substring is returned.
     *
     * @param width is the maximum allowed width(in number of pixels) of the substring.
     * @param text the text that we will be substringing.
     * @param paint the paint used to measure the text.
     * 
     * @return the correct sub-string.
     */
    private static String cutTextTo(float width, String text, Paint paint) {
        int repeat = 0;
                
        final float error = 0.95f;
        
        float currentWidth = paint.measureText(text);        
        
        // I start from the middle element.
        int right = text.length()/2;
        
        String currentText;
        // Initialize to a small number.
        int closestNegativeSize = 0;
        float closestWidth = -1 * currentWidth;
        
        while((currentWidth <= (error*width) || (currentWidth > width)) && (++repeat < 6)) {
            currentText = text.substring(0, right);
            currentWidth = paint.measureText(currentText);
            
            // This is only when the difference is negative.
            if(currentWidth - width < 0)
                if(closestWidth < (currentWidth - width)) {
                    closestNegativeSize = right;
                    closestWidth = currentWidth - width;
                }
                
            if(currentWidth < width) {
                right += right/2;
                if(right > text.length())
                    right = text.length();
            } else if(currentWidth > width) {
                right /= 2;
            } else {
                return currentText;
            }
        }
        
        // The decent width wasn't found.
        return text.substring(0, closestNegativeSize);
    }
    
    /**
     * This function checks if the string doesn't exceed the given width.
     * It only checks for the width of each character. As soon, the width 
     * of characters exceeds exceeds the given width it stops measurement.
     * 
     * 
     * @param width is the maximum allowed width(in number of pixels) of the substring.
     * @param text the text that we will be substringing.
     * 
     * @return the correct sub-string.
     */
    private static String cutTextToByCharacter(float width, String text, Paint paint) {
        // Sums the widths of single characters until the sum reaches width or the text ends. With
        // width 100 and characters 30 px wide, the sum reaches 120 after four characters, so those
        // four plus "..." are returned; the character that crossed the limit is kept. A newline
        // after the first character ends the result right there, without an ellipsis, while a
        // newline at index 0 is measured like any other character.
        float currentLength = 0;        
        int charIndex = 0;
        boolean reachedEnd = false;
        
        while(currentLength < width && charIndex < text.length()) {
            char currentChar = text.charAt(charIndex);
            
            if((currentChar == '\n') && (charIndex != 0)) {
                return text.substring(0, charIndex);
            }
            
            // I don't know if this function is fast enough.
            // Maybe I should look for another way.
            currentLength += paint.measureText(currentChar + "");
            charIndex++;
        } 
        
        // Text whose characters all fit under width is returned whole and unchanged.
        if (currentLength < width) 
            reachedEnd = true;

        if(!reachedEnd) {
            return text.substring(0, charIndex) + "...";
        }
        return text;
    }
    
    
    /**
     * Go to main activity depending on what data we have already entered.
     * @param context
     */
    public static void goToMain(Activity context) {
        context.finish();
        // Turns off the closing animation of the finished screen; FLAG_ACTIVITY_NO_ANIMATION below
        // does the same for the screen being opened.
        context.overridePendingTransition(0, 0);

        Intent i;
        if (MMSbody.getUri() == null) {
            i = new Intent(context, AddPicture.class);
        } else if (MMSbody.printUsrNaslovnikNoCountry().equals("")) {
            if (context.getResources().getBoolean(R.bool.isTablet)) {
                i = new Intent(context, EditContact.class);
            } else {
                i = new Intent(context, AddContact.class);
            }
        } else if (MMSbody.getBody().equals("")) {
            i = new Intent(context, AddMessage.class);
        } else {
            i = new Intent(context, MMSRazglednica.class);
        }

        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(i);

    }

 
    /**
     * getSpans returns an array, so spans can be removed and added while looping; each URLSpan is
     * replaced by a URLSpanNoUnderline with the same URL over the same range.
     */
    public static void removeUnderlines(Spannable text) {
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        for(URLSpan span: spans) {
          int start = text.getSpanStart(span);
          int end = text.getSpanEnd(span);
          text.removeSpan(span);
          span = new URLSpanNoUnderline(span.getURL());
          // The span is set with flags 0 over the original start and end.
          text.setSpan(span, start, end, 0);
        }
    }

}
