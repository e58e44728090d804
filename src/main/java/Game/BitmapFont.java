/*
 * Draws text with a bitmap font whose per-character metrics come from a packed table of shorts
 * loaded with the font image. The constructor reads a three-word header and leaves cursor at the
 * start of a per-character offset table, which copyChar indexes by character code to unpack one
 * glyph's source rectangle, width and vertical offset into shared fields. stringWidth, drawString
 * and wrapText each call copyChar per character and read those fields straight after, so glyph
 * fields always describe the most recently looked-up character. wrapText splits text into lines
 * that fit a width, and drawLines positions and draws a range of them.
 */
package Game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public short[] glyphData;
    public Image fontImage;
    public int format,lineHeight,letterSpacing,spaceAdvance;
    public int sourceY,advanceWidth,sourceHeight,yOffset;
    public int extraAdvance;
    public int baseAdvance,totalAdvance,cursor;
    public int sourceX;


    /**
     * Loads the image and a stream holding a short count followed by that many shorts, then
     * decodes the header: word 0 is the format, word 1 packs lineHeight (low 8 bits),
     * letterSpacing (next 4) and spaceAdvance (next 4), and word 2 packs baseAdvance (low byte)
     * and extraAdvance (high byte). After this cursor is 3, the offset table's base, and it is not
     * changed elsewhere. Any failure is rethrown unchecked.
     */
    public BitmapFont( int imageId ,int dataId ) {
        try {
            fontImage=GameScreen.loadImageWithPhase(imageId, 0);
            DataInputStream fntData=GameScreen.openStream(dataId, 0 );
            short size=fntData.readShort();
            glyphData = new short[size];
            for(int i=0;i<size;i++) {
                glyphData[i] = fntData.readShort();
            }
            fntData.close();
            this.cursor=0;
            this.format=glyphData[this.cursor++];
            short dataWord = glyphData[this.cursor++];
            this.lineHeight=(dataWord&0xFF);
            dataWord >>= 8;
            this.letterSpacing=(dataWord&0xF);
            dataWord >>= 4;
            this.spaceAdvance=(dataWord&0xF);
            dataWord = glyphData[this.cursor++];
            this.baseAdvance=(dataWord&0xFF);
            this.extraAdvance=(dataWord>>8)&255;
            this.totalAdvance=this.baseAdvance+this.extraAdvance;
        } catch (Exception e) {
            throw new RuntimeException("Unable to load: "+e);
        }
    }

    // a space before one of these characters becomes a non-breaking space
    private final char [] breakChars={':','?','!'};

    // unpacks the glyph metrics of the given character from the packed table
    private void copyChar( int charId ) {
        int word,lowWord;
        // The table entry at cursor plus the character code gives the index of that glyph's packed
        // record.
        int entryOffset = this.cursor + charId;
        int index = glyphData[entryOffset];
        // Format 0 records are two shorts forming 32 bits: yOffset bits 0-4, height 5-9, width
        // 10-14, sourceY 15-23, sourceX 24-31.
        if(this.format==0) {
            lowWord= glyphData[index+1];
            word= (glyphData[index] <<16|lowWord&0xffff);
            this.yOffset=(word&0x1f);
            // yOffset is sign-magnitude, not two's complement: a 5-bit field of 10011 has the sign
            // bit set, and its low four bits give 3, so the offset becomes -3.
            if((this.yOffset&16)!=0) {
                this.yOffset &=15;
                this.yOffset *=-1;
            }
            word>>=5;
            this.sourceHeight=(word&0x1f);
            word >>=5;
            this.advanceWidth=(word&0x1f);
            word>>=5;
            this.sourceY=(word&0x1ff);
            word >>=9;
            this.sourceX=(word&0xff);
        }
        else{
            // Other formats use three shorts: the last two hold a 9-bit sign-magnitude yOffset, a
            // 9-bit height and a 9-bit width.
            word=(glyphData[index+1] <<16)|(glyphData[index+2]&0xffff);
            this.yOffset=(word&0x1ff);
            if((this.yOffset&256)!=0){
                this.yOffset &=255;
                this.yOffset *=-1;
            }
            word>>=9;
            this.sourceHeight=(word&0x1ff);
            word>>=9;
            this.advanceWidth=(word&0x1ff);
            // The first two shorts, shifted right by 11, give a 12-bit sourceY and then a 9-bit
            // sourceX.
            word = (glyphData[index]<<16|glyphData[index+1]&65535);
            word >>=11;
            this.sourceY=(word&0xfff);
            word >>=12;
            this.sourceX=(word&0x1ff);
        }
    }

    public final String [] wrapText( String str, int availWidth ) {
        String wrapped="";
        int lines=0;
        char [] chars=new char[str.length()];
        str.getChars(0,chars.length,chars,0);
        int i,len=chars.length;
        int lineStart=0;
        i=0;
        int breakAt=-1;
        char ch;
        int w,lineSum=0;
        while(i<len) {
            ch=chars[i++];
            if(ch==' ') {
                w=this.spaceAdvance+this.letterSpacing;
            }
            else{
                // Newlines also go through copyChar here, but lineSum is reset for them just
                // below.
                copyChar( ch );
                w=this.advanceWidth+this.letterSpacing;
            }
            lineSum+=w;
            if(ch=='\n') {
                wrapped=wrapped+str.substring(lineStart,i-1)+'\n';
                lineStart=i;
                breakAt=-1;
                lineSum=0;
                lines++;
            }
            else if(ch==' ') {
                // A space followed by ':', '?' or '!' is not recorded as a break point, so the
                // punctuation never starts a line by itself.
                if(i<len) {
                    char next=chars[i];
                    for(int chIn=0;chIn<this.breakChars.length;chIn++) {
                        if(next==this.breakChars[chIn]) {
                            chars[i-1]=(char)160;
                            ch=(char)160;
                            break;
                        }
                    }
                }
                if(ch!=(char)160)breakAt=i-1;
            }
            // Breaks only when the line already holds more than one character, so a single glyph
            // wider than availWidth still gets its own line.
            if(lineSum>availWidth&&i-1>lineStart) {
                // With no space to break at, i backs up so the overflowing character begins the
                // next line; otherwise the cut is made at the last space, which is dropped.
                if(breakAt==-1) {
                    i--;
                    wrapped=wrapped+str.substring(lineStart,i)+'\n';
                }else{
                    wrapped=wrapped+str.substring(lineStart,breakAt)+'\n';
                    i=breakAt+1;
                }
                lineStart=i;
                breakAt=-1;
                lineSum=0;
                lines++;
            }
        }
        wrapped+=str.substring(lineStart);
        // Each inserted or original newline was counted in lines, so splitting on '\n' fills
        // exactly lines+1 entries.
        String [] result=new String[lines+1];
        char [] wrappedChars=new char[wrapped.length()];
        wrapped.getChars(0,wrappedChars.length,wrappedChars,0);
        len=wrappedChars.length;
        int lineIndex=0;
        int lineBegin=0;
        i=0;
        while(i<len) {
            if(wrappedChars[i]=='\n') {
                result[lineIndex++]=wrapped.substring(lineBegin,i);
                i++;
                lineBegin=i;
            }
            else{
                i++;
            }
        }
        result[lineIndex]=wrapped.substring(lineBegin);
        return result;
    }

    public final void drawLines(Graphics g, String strArr [],int lineOffset, int lineCount, int x, int y,int anchor) {
        if(strArr==null) {
            return;
        }
        // lineCount is an exclusive end index, not a count.
        int size=lineCount-lineOffset;
        int top;
        if((anchor&Graphics.BOTTOM)!=0) {
            // top is the y passed to drawString for the first line, one lineHeight below the
            // block's top edge. For 3 lines of height 10 anchored at the bottom with y 100, top is
            // 80 and the rows are drawn at 80, 90 and 100.
            top=y-(size*this.lineHeight)+lineHeight;
        }
        else if((anchor&Graphics.VCENTER)!=0) {
            top=y-(size*this.lineHeight>>1)+lineHeight;
        }
        else{
            top=y+lineHeight;
        }
        int ox;
        for(int i=lineOffset;i<strArr.length&&i<lineCount;i++) {
            if((anchor&Graphics.RIGHT)!=0) {
                ox=x-stringWidth(strArr[i]);
            }
            else if((anchor&Graphics.HCENTER)!=0) {
                ox=x-(stringWidth( strArr[i])>>1);
            }
            else{
                ox=x;
            }
            drawString( g, strArr[i], ox, top );
            top+=this.lineHeight;
        }
    }
    private void drawGlyph(Graphics g,int x,int y) {
        // Uses the metrics left by the last copyChar call; advanceWidth doubles as the source
        // region width.
        ImageBlitter.drawRegion( g, fontImage, this.sourceX, this.sourceY, this.advanceWidth, this.sourceHeight, 0, x, y+this.yOffset, 0 );
    }

    public final int stringWidth(String str) {
        int w,i,widthSum=0;
        for(i=0;i<str.length();i++) {
            char ch = str.charAt(i);
            if(ch==' '||ch==(char)160) {
                w=this.spaceAdvance+this.letterSpacing;
            }
            else{
                copyChar( ch );
                w=this.advanceWidth+this.letterSpacing;
            }
            widthSum+=w;
        }
        // Drops the spacing after the last character, so for glyph widths 5 and 6 with spacing 1
        // the result is 12; an empty string yields minus letterSpacing.
        return widthSum-this.letterSpacing;
    }

    public final void drawString( Graphics g, String str, int x, int y ) {
        char ch;
        int w,xx=x;
        int i;
        i=0;
        while(i<str.length()) {
            ch=str.charAt(i);
            // Spaces, including non-breaking ones, only advance the pen and draw nothing.
            if(ch==' '||ch==(char)160) {
                w=this.spaceAdvance+this.letterSpacing;
            }
            else{
                copyChar( ch );
                drawGlyph(g, xx, y);
                w=this.advanceWidth+this.letterSpacing;
            }
            xx+=w;
            i++;
        }
    }
}
