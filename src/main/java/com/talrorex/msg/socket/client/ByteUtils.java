/*
 * Packs and unpacks 16-, 32- and 64-bit integers in byte arrays in big-endian order, most
 * significant byte first at index, and each get reverses its put, so putInt(a, 258, 0) writes 00
 * 00 01 02 and getInt(a, 0) returns 258.
 */
package com.talrorex.msg.socket.client;

public class ByteUtils{
	
	private ByteUtils() {}
	
	public static void putShort(byte[] array,short s,int index) {
		array[index]=(byte)(s>>>8);//00无符号右移8位->00000000
		array[index+1]=(byte)s;
	}
	
	public static void putInt(byte[] array,int s,int index) {
		array[index]=(byte)(s>>>24);
		array[index+1]=(byte)(s>>>16);
		array[index+2]=(byte)(s>>>8);//00无符号右移8位->00000000
		array[index+3]=(byte)s;
	}
	
	public static void putLong(byte[] array,long s,int index){
		array[index]=(byte)(s>>>56);
		array[index+1]=(byte)(s>>>48);
		array[index+2]=(byte)(s>>>40);
		array[index+3]=(byte)(s>>>32);
		array[index+4]=(byte)(s>>>24);
		array[index+5]=(byte)(s>>>16);
		array[index+6]=(byte)(s>>>8);//00无符号右移8位->00000000
		array[index+7]=(byte)s;
	}
	
	public static short getShort(byte[] array,int index){
		// The high byte is left unmasked because its sign bits fall outside the 16 bits the short
		// cast keeps, so bytes FF FE give -2.
		return (short)((array[index]<<8)|(array[index+1]&0xff));
	}
	
	public static int getInt(byte[] array,int index){
		return ((array[index]&0xff)<<24)|((array[index+1]&0xff)<<16)|((array[index+2]&0xff)<<8)|(array[index+3]&0xff);
	}
	
	public static long getLong(byte[] array,int index){
		// Each byte is widened to long before shifting, since an int shift by 56 would use only
		// the low five bits of the count.
		return ((long)(array[index]&0xff)<<56)
				|((long)(array[index+1]&0xff)<<48)
				|((long)(array[index+2]&0xff)<<40)
				|((long)(array[index+3]&0xff)<<32)
				|((long)(array[index+4]&0xff)<<24)
				|((long)(array[index+5]&0xff)<<16)
				|((long)(array[index+6]&0xff)<<8)
				|((long)(array[index+7]&0xff));
	}
}
