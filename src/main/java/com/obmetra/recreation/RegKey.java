/*
 * Represents a date-bound license key for one item and user, protected by a small weighted
 * checksum. encode turns it into a reversed comma-separated string of day counts and integers.
 * decode parses that string back, rebuilds the key through the constructor, and rejects the result
 * when the recomputed checksum differs from the one carried in the string.
 */
package com.obmetra.recreation;

import java.util.Date;

public class RegKey {
	/**
	 * Outcomes a key check can report.
	 */
	public static enum KEY_RESULT {
		VALID,
		INVALID_FORMAT,
		WRONG_ITEM,
		KEY_SERVER_NOT_AVAILABLE,
		EXPIRED,
	}
	
	int _itemNumber;
	Date _dateStart;
	Date _dateEnd;
	int _userId;
	int _crc;
	
	public RegKey(int itemNumber, Date dateStart, Date dateEnd, int userId){
		_itemNumber = itemNumber;
		// The deprecated Date constructor truncates both dates to local midnight, so the time of
		// day never affects the day counts or the checksum.
		_dateStart = new Date(dateStart.getYear(), dateStart.getMonth(), dateStart.getDate());
		_dateEnd = new Date(dateEnd.getYear(), dateEnd.getMonth(), dateEnd.getDate());
		_userId = userId;
		_crc = calculateCrc();
	}
	
	static long convertMillisToDays(long orig){
        // Rounds up to whole days for non-negative input: 1 ms gives 1 day, exactly 86,400,000
        // gives 1, and 86,400,001 gives 2.
        long output = orig+(24*60*60*1000)-1;
        return (output / (24*60*60*1000));
	}
	
	public int calculateCrc(){
		// Weighted sum kept to three digits; with item 5, start day 2, end day 3 and user 1 it is
		// 5+4+9+4 = 22.
		return (int) ((_itemNumber+(convertMillisToDays(_dateStart.getTime())*2)+(convertMillisToDays(_dateEnd.getTime())*3)+(_userId*4)) % 1000L);
	}

	/**
	 * The checksum is stored only by the constructor, so calling any setter afterwards can make
	 * this return false.
	 */
	public boolean verifyCrc(){
		int calculatedCrc = calculateCrc();
		return (calculatedCrc == _crc);
	}
	
	public int getCrc(){
		return _crc;
	}
	
	public int getItemNumber(){
		return _itemNumber;
	}

	public void setItemNumber(int val){
		_itemNumber = val;
	}
	
	public Date getDateStart(){
		return _dateStart;
	}
	public void setDateStart(Date val){
		_dateStart = val;
	}
	
	public Date getDateEnd(){
		return _dateEnd;
	}
	public void setDateEnd(Date val){
		_dateEnd = val;
	}

	public int getUserId(){
		return _userId;
	}
	public void setUserId(int val){
		_userId = val;
	}
	
	public static String reverseString(String orig) {
		StringBuilder buf = new StringBuilder();
		for(int i=orig.length()-1;i>=0;i--){
			buf.append(orig.charAt(i));
		}
		return buf.toString();
	}
	
	public String encode(){
		StringBuilder buf = new StringBuilder();
		long lStart = convertMillisToDays(_dateStart.getTime());
		long lDurationDays = convertMillisToDays(_dateEnd.getTime()-_dateStart.getTime());		
		buf.append(lStart).append(",");
		buf.append(_itemNumber).append(",");
		buf.append(lDurationDays).append(",");
		buf.append(_userId).append(",");
		buf.append(_crc);
		// Reversal is applied to the whole string; "19000,5,30,7,123" becomes "321,7,03,5,00091".
		String output = RegKey.reverseString(buf.toString());
		return output;
	}
	
	public static RegKey decode(String orig) throws RegKeyException {
		try {
			String[] parts = RegKey.reverseString(orig).split(",");
			long lStart = Long.parseLong(parts[0]);
			int itemNumber = Integer.parseInt(parts[1]);
			long lDurationDays = Long.parseLong(parts[2]);
			int userId = Integer.parseInt(parts[3]);
			int crc = Integer.parseInt(parts[4]);
			
			// Day counts become UTC-midnight timestamps, which the constructor then truncates to
			// local midnight before it recomputes the checksum.
			Date start = new Date(lStart*1000L*60*60*24);
			Date end = new Date(start.getTime() + (lDurationDays*1000L*60*60*24));
			
			RegKey k = new RegKey(itemNumber, start, end, userId);
			if(k.getCrc() != crc) {
				throw new RegKeyException("crc check failed: "+orig);
			}
			return k;
		} catch(RegKeyException e){
			throw e;
		} catch(Exception e){
		}
		// Reached on any parse error, such as fewer than five fields, non-numeric text or a null
		// string; fields beyond the fifth are ignored.
		throw new RegKeyException("failed to parse: "+orig);
	}
	

}
