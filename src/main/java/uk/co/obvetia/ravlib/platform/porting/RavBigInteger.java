/*
 * Wraps BigInteger so that construction, valueOf, mod and divide yield RavBigInteger values. mod
 * and divide run the parent operation, then rebuild the result from its two's-complement byte
 * array.
 */
package uk.co.obvetia.ravlib.platform.porting;

import java.math.BigInteger;
import java.util.Random;

public class RavBigInteger extends BigInteger {

    private static final long serialVersionUID = 1L;
    
	public RavBigInteger(byte[] aVal) {
		super(aVal);
	}

	public RavBigInteger(int aSigNum, byte[] aVal){
		super(aSigNum, aVal);
	}

	public RavBigInteger(int aBitLen, int aCertainty, Random aRnd){
		super(aBitLen, aCertainty, aRnd);
	}

	public RavBigInteger(String aValue, int aRadix) {
		super(aValue, aRadix);
	}

	public RavBigInteger(String aValue){
		super(aValue);
	}
    
    public static RavBigInteger valueOf(String aStr){
    	return new RavBigInteger(aStr);
    }
    
    public static RavBigInteger valueOf(int aNum){
    	// Builds the value through the decimal string constructor, so 42 becomes "42".
    	return new RavBigInteger(aNum + "");
    }
    
    public RavBigInteger mod(RavBigInteger aNum){
    	return new RavBigInteger(super.mod(aNum).toByteArray());
    }
    
    public RavBigInteger divide(RavBigInteger aNum){
    	// The byte array round trip keeps the sign, so -7 divided by 2 gives -3.
    	return new RavBigInteger(super.divide(aNum).toByteArray());
    }
}
