package Game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public short[] glyphData;
    public Image fontImage;
    public int format,lineHeight,letterSpacing,spaceAdvance;
    public int sourceY,advanceWidth,sourceWidth,yOffset;
    public int extraAdvance;
    public int baseAdvance,totalAdvance,cursor;
    public int sourceX;


    public BitmapFont( int resId ,int resId2 ) {
        try {
            fontImage=GameScreen.loadImageWithPhase(resId, 0);
            DataInputStream fntData=GameScreen.openStream(resId2, 0 );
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
        int word,word2;
        int entryOffset = this.cursor + charId;
        int index = glyphData[entryOffset];
        if(this.format==0) {
            word2= glyphData[index+1];
            word= (glyphData[index] <<16|word2&0xffff);
            this.yOffset=(word&0x1f);
            if((this.yOffset&16)!=0) {
                this.yOffset &=15;
                this.yOffset *=-1;
            }
            word>>=5;
            this.sourceWidth=(word&0x1f);
            word >>=5;
            this.advanceWidth=(word&0x1f);
            word>>=5;
            this.sourceY=(word&0x1ff);
            word >>=9;
            this.sourceX=(word&0xff);
        }
        else{
            word=(glyphData[index+1] <<16)|(glyphData[index+2]&0xffff);
            this.yOffset=(word&0x1ff);
            if((this.yOffset&256)!=0){
                this.yOffset &=255;
                this.yOffset *=-1;
            }
            word>>=9;
            this.sourceWidth=(word&0x1ff);
            word>>=9;
            this.advanceWidth=(word&0x1ff);
            word = (glyphData[index]<<16|glyphData[index+1]&65535);
            word >>=11;
            this.sourceY=(word&0xfff);
            word >>=12;
            this.sourceX=(word&0x1ff);
        }
    }

    public final String [] wrapText( String str, int availWidth ) {
        String str2="";
        int lines=0;
        char [] tmp=new char[str.length()];
        str.getChars(0,tmp.length,tmp,0);
        int i,len=tmp.length;
        int lineStart=0;
        i=0;
        int nextReg=-1;
        char ch;
        int w,lineSum=0;
        while(i<len) {
            ch=tmp[i++];
            if(ch==' ') {
                w=this.spaceAdvance+this.letterSpacing;
            }
            else{
                copyChar( ch );
                w=this.advanceWidth+this.letterSpacing;
            }
            lineSum+=w;
            if(ch=='\n') {
                str2=str2+str.substring(lineStart,i-1)+'\n';
                lineStart=i;
                nextReg=-1;
                lineSum=0;
                lines++;
            }
            else if(ch==' ') {
                if(i<len) {
                    char next=tmp[i];
                    for(int chIn=0;chIn<this.breakChars.length;chIn++) {
                        if(next==this.breakChars[chIn]) {
                            tmp[i-1]=(char)160;
                            ch=(char)160;
                            break;
                        }
                    }
                }
                if(ch!=(char)160)nextReg=i-1;
            }
            if(lineSum>availWidth&&i-1>lineStart) {
                if(nextReg==-1) {
                    i--;
                    str2=str2+str.substring(lineStart,i)+'\n';
                }else{
                    str2=str2+str.substring(lineStart,nextReg)+'\n';
                    i=nextReg+1;
                }
                lineStart=i;
                nextReg=-1;
                lineSum=0;
                lines++;
            }
        }
        str2+=str.substring(lineStart);
        String [] rtn=new String[lines+1];
        char [] tmp1=new char[str2.length()];
        str2.getChars(0,tmp1.length,tmp1,0);
        len=tmp1.length;
        int lineIndex=0;
        int besLine=0;
        i=0;
        while(i<len) {
            if(tmp1[i]=='\n') {
                rtn[lineIndex++]=str2.substring(besLine,i);
                i++;
                besLine=i;
            }
            else{
                i++;
            }
        }
        rtn[lineIndex]=str2.substring(besLine);
        return rtn;
    }

    public final void drawLines(Graphics g, String strArr [],int lineOffset, int lineCount, int x, int y,int anchor) {
        if(strArr==null) {
            return;
        }
        int size=lineCount-lineOffset;
        int top;
        if((anchor&32)!=0) {
            top=y-(size*this.lineHeight)+lineHeight;
        }
        else if((anchor&2)!=0) {
            top=y-(size*this.lineHeight>>1)+lineHeight;
        }
        else{
            top=y+lineHeight;
        }
        int ox;
        for(int i=lineOffset;i<strArr.length&&i<lineCount;i++) {
            if((anchor&8)!=0) {
                ox=x-stringWidth(strArr[i]);
            }
            else if((anchor&1)!=0) {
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
        ImageBlitter.drawRegion( g, fontImage, this.sourceX, this.sourceY, this.advanceWidth, this.sourceWidth, 0, x, y+this.yOffset, 0 );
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
        return widthSum-this.letterSpacing;
    }

    public final void drawString( Graphics g, String str, int x, int y ) {
        char ch;
        int w,xx=x;
        int i;
        i=0;
        while(i<str.length()) {
            ch=str.charAt(i);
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
