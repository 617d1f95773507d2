/*
 * Writes two-level square waves at 16383 and -16384 into an array the caller has sized, one span
 * of samples per block, with each method returning the next write offset. Every symbol flips level
 * at its midpoint. A 0 also flips at its start, while a 1 continues the previous level.
 * writeStart, writeEnd and writeSymbol past offset 0 read the sample before offset, so something
 * must already be written.
 */
package app.sync.worker;

/**
 * 生成波形，数据转为波形
 */

public class WaveBuilder {

	public static int initialBlocks = 100;
	public static int tailBlocks = 100;
	public static int preambleBlocks = 64;
	public static int silenceBlocks = 300;

	/**
	 * Modulation 3 uses a span of 6 at any rate. Modulation 0 uses 24, 12 or 6 for 44100, 22050 or
	 * 11025 Hz. Any other combination gives -1.
	 */
	public final int lookupSpan(int modulation, int sampleRate) {
		int span = 6;
		if (modulation != 3) {
			if (modulation == 0) {
				if (sampleRate == 44100) {
					return 24;
				}
				if (sampleRate == 22050) {
					return 12;
				}
				if (sampleRate == 11025) {
					return span;
				}
			}
			span = -1;
		}
		return span;
	}
	    
	    
		/**
		 * Writes three full-span blocks of alternating level, starting opposite the previous
		 * sample, so it uses 3 spans.
		 */
		public final int writeEnd(short[] samples, int offset, int span)
	    {
	        // 与前一个电平相反，交替写入三段
	        return samples[offset - 1] == 16383
	        		? fillLow(samples, fillHigh(samples, fillLow(samples, offset, span), span), span)
	        		: fillHigh(samples, fillLow(samples, fillHigh(samples, offset, span), span), span);
	    }
		
	    /**
	     * Writes one full block opposite the previous level and then a 0 symbol, using 2 spans in
	     * all.
	     */
	    public final int writeStart(short[] samples, int offset, int span)
	    {
	    	return writeSymbol(0, samples, samples[offset - 1] == 16383 ? fillLow(samples, offset, span) : fillHigh(samples, offset, span), span);
	    }
		      
		        
		    public final int writeSymbol(int bit, short[] samples, int offset, int span)
		    {
		      // With no previous sample, a symbol at offset 0 always starts low, whatever the bit.
		      if (offset == 0)
		        return fillLowHigh(samples, offset, span); // -16384
		      if (bit == 0)
		      {
		        if (samples[(offset - 1)] == 16383) // 前一个为高电平
		          return fillLowHigh(samples, offset, span); // 当前为低电平
		        return fillHighLow(samples, offset, span);
		      }
		      if (samples[(offset - 1)] == 16383) // 前一个为高电平
		        return fillHighLow(samples, offset, span); // 当前变为高电平
		      return fillLowHigh(samples, offset, span);
		    }
		    
		    /**
		     * When span is odd, span/2 rounds down, so the second half is one sample longer.
		     */
		    public final int fillHighLow(short[] samples, int offset, int span)
		  	  {
		  	    for (int i = 0; i < span; i++)
		  	    {
		  	      int j = i + offset;
		  	        if (i < span / 2) {
		  	      samples[j] = 16383;
		  	        } else {
		  	      samples[j] = -16384;
		  	        }
		  	      }
		  	    return span + offset;
		  	  }
		    
		    public final int fillHigh(short[] samples, int offset, int span)
		      {
		        for (int i = 0; i < span; i++) {
		          samples[(i + offset)] = 16383;
		        }
		        return offset + span;
		      }
		    
		    public final int fillLowHigh(short[] samples, int offset, int span)
		    {
		      for (int i = 0; i < span; i++)
		      {
		        int j = i + offset;
		        if (i < span / 2) {
		      samples[j] = -16384;
		        } else {
		      samples[j] = 16383;
		        }
		      }
		      return span + offset;
		    }
		    
		    public final int fillLow(short[] samples, int offset, int span) {
			      for (int i = 0; i < span; i++)
			        samples[(i + offset)] = -16384;
			      return offset + span;
			    }
	}
