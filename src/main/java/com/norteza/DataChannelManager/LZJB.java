/*
 * Decompresses LZJB-style data: each control byte's bits, lowest first, mark the next eight items
 * as either a literal byte or a two-byte back-reference into the output. The back-references are
 * expanded in place by FastMemMove. Any truncated input makes the result null.
 */
package com.norteza.DataChannelManager;

import javolution.context.ArrayFactory;

public class LZJB 
{
	 private static final int MATCH_BITS = 6;
	 private static final int MATCH_MIN = 3;
	 private static final int NBBY =8;
	 private static final int OFFSET_MASK = ((1 << (16 - MATCH_BITS)) - 1);
	
    /**
     * Copies copy_len bytes from copy_offset bytes behind dst_offset within the same buffer,
     * clamped to the buffer end, and returns the count written; it writes nothing and returns 0
     * unless 0 < copy_offset <= dst_offset.
     */
    private static int FastMemMove(byte[] data_buf_array, int dst_offset, int copy_offset, int copy_len)
    {
    	int int_result = 0;
    	final int data_buf_len = data_buf_array.length;
    	
    	int copy_pos = dst_offset - copy_offset;
    	
    	if((copy_pos < dst_offset) && (copy_pos >= 0))
    	{
    			
    			if( ((data_buf_len - dst_offset) < copy_len))
    			{    				
    				copy_len = data_buf_len - dst_offset;
    			}   			

    			int_result = copy_len;
    		    			
    			if(copy_len == 1)
    			{
    				data_buf_array[dst_offset] = data_buf_array[copy_pos];
    			}
    			else if(copy_len < 2)
    			{
    				for(int i = 0; i < copy_len; i++)
    				{
    					data_buf_array[dst_offset + i] = data_buf_array[copy_pos + i];
    				}
    			}
    			else if(copy_len <= copy_offset)
    			{
					// The source and destination don't overlap, so one arraycopy is enough.
					System.arraycopy(data_buf_array, copy_pos, data_buf_array, dst_offset, copy_len);
				}
				else if(copy_len <= (copy_offset * 2))
				{
					// The first copy lays down one period, and the second repeats the same source
					// period; for example, offset 2 and length 3 copies two bytes, then one.
					System.arraycopy(data_buf_array, copy_pos, data_buf_array, dst_offset, copy_offset);
					System.arraycopy(data_buf_array, copy_pos, data_buf_array, (dst_offset + copy_offset), 
									(copy_len - copy_offset));
				}
				else
				{
					// Overlapping match: replicate the pattern in chunks of copy_offset bytes
					int save_replicate = copy_len;
					// Each pass copies one full period of copy_offset bytes; the leftover tail of
					// fewer than copy_offset bytes is copied once after the loop.
					while(true)
					{
						System.arraycopy(data_buf_array, copy_pos, data_buf_array, dst_offset, copy_offset);
						
						save_replicate -= copy_offset;
						dst_offset += copy_offset;
						
						if(save_replicate >= copy_offset)
						{
							continue;
						}
						
						
						System.arraycopy(data_buf_array, copy_pos, data_buf_array, dst_offset, save_replicate);
						break;
					}
				}
    		}
        		
        return(int_result);
    }
    
    public static byte[] lzjb_decompress(byte[] src_buf, 
    							  int s_start, 
    							  int d_len) 
    {
    	// s_start is where compressed data begins in src_buf, and d_len is the exact output size
    	// expected.
    	if(src_buf == null || s_start < 0 || d_len < 0)
    	{
    		return null;
    	}
    	byte[] dst_buf = ArrayFactory.BYTES_FACTORY.array(d_len);
        byte copymap = 0;
        // Starting at the top bit makes the first shift reach 1 << 8, which forces a control byte
        // to be read at once.
        int copymask = 1 << (NBBY - 1);
        int s_len = src_buf.length;
        int src_index = s_start;
        int dst_buf_index = 0;
        
        
        while (dst_buf_index < d_len) 
        {
            copymask <<= 1;
            if (copymask == (1 << NBBY)) 
            {
                copymask = 1;
                if(src_index >= s_len)
                {
                	dst_buf = null;
        			break;
                }
                copymap = src_buf[src_index++];
                				
				// A zero control byte means eight literals, so up to eight bytes are copied in
				// bulk, capped by the remaining output and input.
				if(copymap == 0x00)
				{
					// All-literal group: copy up to eight bytes directly
					int copy_len = d_len - dst_buf_index;
					int remaining_buf_len = s_len - src_index;
					
					if(copy_len >= NBBY)
					{
						copy_len = NBBY;
					}
					
					if(remaining_buf_len < copy_len)
					{
						copy_len = remaining_buf_len;
					}
					
		        	System.arraycopy(src_buf, src_index, dst_buf, dst_buf_index, copy_len);
		        	
					src_index+=copy_len;
					dst_buf_index+=copy_len;
					// This resets the mask so the next pass reads a fresh control byte.
					copymask = 1 << (NBBY - 1);
					continue;
				}
				
            }
            if ((copymap & copymask) != 0) 
            {
                int mlen;
                int offset;
                if (src_index >= s_len -1)
                {
                	dst_buf = null;
        			break;
                }
                int currSrcVal = src_buf[src_index++] & 0xFF;
                int nextSrcVal = src_buf[src_index++] & 0xFF;
                
                // The top six bits give a length of 3 to 66, and the low ten bits give the offset;
                // for bytes 0x08 and 0x05, the length is 2 + 3 = 5 and the offset is 0x805 & 0x3FF
                // = 5.
                mlen = (currSrcVal  >> (NBBY - MATCH_BITS)) + MATCH_MIN;
                offset = ((currSrcVal  << NBBY) |  nextSrcVal) & (OFFSET_MASK);
                                
                int retCopiedLen = FastMemMove(dst_buf, dst_buf_index, offset, mlen);
                dst_buf_index += retCopiedLen;
            } 
            else 
            {
                if (src_index >= s_len)
                {
                	dst_buf = null;
        			break;
                }
                dst_buf[dst_buf_index++] = src_buf[src_index++];
            }
        }

        return dst_buf;
    }
}
