/*
 * Encodes bytes with the Base64 alphabet and returns the result as an ASCII byte array. A static
 * table maps each 6-bit value to its character. The encoder walks the input keeping the previous
 * byte, so each group of three bytes yields four characters, and a short tail is padded with '='.
 */
package com.ralrolor.eprint.ppl.client.util;

public class Base64 {

    static String charSet = 
     "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "abcdefghijklmnopqrstuvwxyz" + 
     "0123456789" + "+/";
    static byte[] encodeData;

    static {
        encodeData = new byte[64];
        for (int i =0 ; i<64; i++) {
            encodeData[i] = (byte)charSet.charAt(i);
        }
    }

    public static byte[] encode(String data) {
        // getBytes() uses the platform default charset.
        return encode(data.getBytes());
    }
    
    public static byte[] encode(byte[] indata) {
        return encode(indata, 0, indata.length);
    }

	public static byte[] encode(byte[] indata, final int inStart, int inLen) {
    	int i, last;
	    byte inbyte = 0;
	    byte lastin = 0;
	    int inCount = 0;
	    int maxline = 0;
    	// Four characters for each started group of three bytes, plus one slot per 72 input bytes
    	// for line breaks; 5 bytes give 2*4+0 = 8.
    	byte[] outdata = new byte[(inLen+2)/3*4 + inLen/72 ];

        for (maxline=0, last=0, inbyte = 0, lastin=0, inCount=0, i=inStart; i<inStart+inLen;i++) {
            inbyte = indata[i];
            inCount++;
            // inCount tracks the position within the three-byte group, and lastin carries the
            // previous byte's leftover low bits into the next character.
            if (inCount == 1) {
                outdata[last++]=encodeData[(inbyte >> 2) & 0x3F];
            } else if (inCount == 2) {
                outdata[last++] = encodeData[(lastin<<4)&0x30 | ((inbyte >>4)&0xF)];
            } else if (inCount == 3) {
                outdata[last++] = encodeData[(lastin<<2)&0x3C | ((inbyte>>6)&3)];
                outdata[last++] = encodeData[inbyte&0X3F];
                inCount = 0;
            }
            // The counter advances once per input byte, so a newline follows every 72 input bytes.
            if (++maxline >= 72) {
                outdata[last++] = '\n';
                maxline = 0;
            }
            lastin = inbyte;
        }
        // Example: the single byte 0x4D gives index 19 ('T') above, then its low bits 01 shifted
        // to 16 ('Q'), then '==', yielding TQ==.
        if (inCount == 1) {
            outdata[last++] = encodeData[(lastin << 4)& 0x30];
            outdata[last++] = '=';
            outdata[last++] = '=';
        } else if (inCount == 2) {
        	outdata[last++] = encodeData[(lastin << 2) & 0x3C];
            outdata[last++] = '=';
        }
        return outdata;
    }
}
