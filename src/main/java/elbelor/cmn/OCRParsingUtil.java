/*
 * Normalises short text strings into position, size and category values. Position removes spaces
 * and tries six patterns in a fixed order. It turns text such as "L18-10-4C" into a side letter
 * with direction and distance, "L 18-10", plus a category, or into "L SA" or "L AX" forms; when
 * nothing matches, the raw text is returned with category C0. PositionDir and PositionDistance
 * split that normalised string again to get numbers, using 0 for SA, -2 for AX and -1 when the
 * part is missing. Size and Category check standalone size text and category values, and
 * Position_test parses positions by tokens instead of patterns.
 */
package elbelor.cmn;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elbelor.cmn.Enums.Category;
import elbelor.etc.Pair;
import elbelor.util.EtcUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCRParsingUtil {
	protected static Logger log = LoggerFactory.getLogger(OCRParsingUtil.class);

	public static Pair<String, Enums.Category> Position(String rawtext) {
		String originalText = rawtext.trim();
		// Spaces are removed before matching, so "L 18 - 10" is read as "L18-10"; the side letter
		// may be either case and is upper-cased in the result.
		String positionText = originalText.replace(" ","");
		
		//pattern with category
		Pattern positionTextPattern2 = Pattern.compile("(?i)[LR]{1}\\s{0,}[0-9]{1,2}.?(\\d*)?-[0-9]{1,2}.?\\d*(-)[0-9]{1,2}.?[0-9]{0,2}");
		Matcher positionTextMatcher2 = positionTextPattern2.matcher(positionText);
		
		//pattern without category
		Pattern positionTextPattern1 = Pattern.compile("(?i)[LR]{1}\\s{0,}[0-9]{1,2}.?(\\d*)?-[0-9]{1,2}.?[0-9]{0,2}");
		Matcher positionTextMatcher1 = positionTextPattern1.matcher(positionText);

		//pattern with SA
		Pattern positionSAPattern = Pattern.compile("(?i)[LR]{1}\\s{0,}(?i)SA");
		Matcher positionSAMatcher = positionSAPattern.matcher(positionText);
		
		//pattern with SA,category
		Pattern positionSAPattern2 = Pattern.compile("(?i)[LR]{1}\\s{0,}(?i)SA[0-9]{1,2}.?[0-9]{0,2}");
		Matcher positionSAMatcher2 = positionSAPattern2.matcher(positionText);
		
		//pattern with AX
		Pattern positionAXPattern = Pattern.compile("(?i)[LR]{1}\\s{0,}(?i)AX");
		Matcher positionAXMatcher = positionAXPattern.matcher(positionText);
		
		//pattern with AX, category
		Pattern positionAXPattern2 = Pattern.compile("(?i)[LR]{1}\\s{0,}(?i)AX[0-9]{1,2}.?[0-9]{0,2}");
		Matcher positionAXMatcher2 = positionAXPattern2.matcher(positionText);
				
		// Order matters: the three-part and category forms are tried before their shorter forms,
		// which would otherwise match the front of the same text and drop the category.
		if(positionTextMatcher2.find())
 		{
			String positionGroup = positionTextMatcher2.group(0);			//ex) L18-10-4C, L18-10-4
			String strLr = positionGroup.substring(0, 1);
			// For "L18-10-4C" this gives side L and parts 18, 10 and 4C, which are filtered to "L
			// 18-10".
			String[] positionGroupList = positionGroup.substring(1).split("-");

			String dir = positionGroupList[0];
			String distance = positionGroupList[1];			
			String category = positionGroupList[2].toUpperCase();
			
			// Removes every run of non-digits, so only the numbers of each part remain.
			String onlyNum = "\\D{1,}";
			//只保留數字
			dir = dir.replaceAll(onlyNum, "");
			distance = distance.replaceAll(onlyNum, "");
			
			String filteredPosition = (strLr + " " + dir + "-" + distance);
					
			//要下判斷,categroy是否為特殊項目(4A,4B,4C, ....)
			ArrayList<String> allowNotNumCategory = new ArrayList<>();
			allowNotNumCategory.add("4A");
			allowNotNumCategory.add("4B");
			allowNotNumCategory.add("4C");
			
			// 4A, 4B and 4C keep their letter; any other category keeps only its digits, so 3B
			// becomes 3.
			boolean allowDataChk = allowNotNumCategory.contains(category);
			if(!allowDataChk) {
				category = category.replaceAll(onlyNum, "");
			}	
			
			// The category falls back to C0 when getType throws.
			Category c = Category.C0;
			try {
				c = Category.getType(category);
			} catch(Exception e) {
				log.trace("Category.getType :" + e.getMessage());
				e.printStackTrace();
			}
			return new Pair<String, Enums.Category>(filteredPosition.toUpperCase(), c);
 		}
		else if(positionTextMatcher1.find())
		{
			// Reached only when there is no third part, so the category is always C0.
			String positionGroup = positionTextMatcher1.group(0);			//ex) L18-10
			String strLr = positionGroup.substring(0, 1);
			String[] positionGroupList = positionGroup.substring(1).split("-");

			String dir = positionGroupList[0];
			String distance = positionGroupList[1];			
						
			String onlyNum = "\\D{1,}";
			dir = dir.replaceAll(onlyNum, "");
			distance = distance.replaceAll(onlyNum, "");
			String filteredPosition = (strLr + " " + dir + "-" + distance);
			return new Pair<String, Enums.Category>(filteredPosition.toUpperCase(), Category.C0);			
		}
		else if(positionSAMatcher2.find()) 
		{
			 String positionGroup = positionSAMatcher2.group(0);
			 String strLr = positionGroup.substring(0,  1);
			 // For "RSA2" the upper-cased match splits into R and 2, and 2 becomes the category
			 // text.
			 String[] positionGroupList = positionGroup.toUpperCase().split("SA");
			 
			 Category c = Category.C0;
			 if(positionGroupList.length > 1) {
				 String category = positionGroupList[1].toUpperCase();
				 //要下判斷,categroy是否為特殊項目(4A,4B,4C, ....)
				 ArrayList<String> allowNotNumCategory = new ArrayList<>();
				 allowNotNumCategory.add("4A");
				 allowNotNumCategory.add("4B");
				 allowNotNumCategory.add("4C");
				 
				 boolean allowDataChk = allowNotNumCategory.contains(category);
				 String onlyNum = "\\D{1,}";
				 if(!allowDataChk) {
					 category = category.replaceAll(onlyNum, "");
				 }
				 try {
					 c = Category.getType(category);
				 } catch(Exception e) {
					 log.trace("Category.getType: " + e.getMessage());
				 }
			 }
			 
			 // The SA form reports no direction or distance, only the side and the category.
			 String filteredPosition = (strLr + " SA");
			 return new Pair<String, Enums.Category>(filteredPosition.toUpperCase(), c);
		 }
		else if(positionSAMatcher.find())
		{
			 String positionGroup = positionSAMatcher.group(0);
			 String strLr = positionGroup.substring(0, 1);

			 String filteredPosition = (strLr + " SA");
			 return new Pair<String, Enums.Category>(filteredPosition.toUpperCase(), Category.C0);
		 } 
		else if(positionAXMatcher2.find()) 
		{
			 String positionGroup = positionAXMatcher2.group(0);
			 String strLr = positionGroup.substring(0, 1);
			 // Handled the same way as the SA case, splitting on AX instead.
			 String[] positionGroupList = positionGroup.toUpperCase().split("AX");
			 
			 Category c = Category.C0;
			 if(positionGroupList.length > 1) {
				 String category = positionGroupList[1].toUpperCase();
				 //要下判斷,categroy是否為特殊項目(4A,4B,4C, ....)
				 ArrayList<String> allowNotNumCategory = new ArrayList<>();
				 allowNotNumCategory.add("4A");
				 allowNotNumCategory.add("4B");
				 allowNotNumCategory.add("4C");
				 
				 boolean allowDataChk = allowNotNumCategory.contains(category);
				 String onlyNum = "\\D{1,}";
				 if(!allowDataChk) {
					 category = category.replaceAll(onlyNum, "");
				 }
				 try {
					 c = Category.getType(category);	 
				 } catch(Exception e) {
					 log.trace("Category.getType : " + e.getMessage());
					 e.printStackTrace();
				 }
			 }
			 
			 String filteredPosition = (strLr + " AX");
			 return new Pair<String, Enums.Category>(filteredPosition.toUpperCase(), c);
		 }
		 else if(positionAXMatcher.find())
		 {
			 String positionGroup = positionAXMatcher.group(0);
			 String strLr = positionGroup.substring(0, 1);

			 String filteredPosition = (strLr + " AX");
			 return new Pair<String, Enums.Category>(filteredPosition.toUpperCase(), Category.C0);
		 } 
		 // Nothing matched: the untrimmed input comes back with category C0.
		 return new Pair<String, Enums.Category>(rawtext, Category.C0);
	}
	
	/* 判斷是否數字 */
	public static boolean isNumeric(String strNum) {
	    if (strNum == null) {
	        return false;
	    }
	    try {
	        // Any text that EtcUtil.safeCastDbl accepts counts as numeric; only a
	        // NumberFormatException gives false.
	        EtcUtil.safeCastDbl(strNum);
	    } catch (NumberFormatException nfe) {
	    	log.trace("isNumeric : " + nfe.getMessage());
	    	nfe.printStackTrace();
	        return false;
	    }
	    return true;
	}
	

	public static String Size(String rawtext) {
		String chkText = rawtext.replace(" ","");
				
		 // Accepts text made only of digits, lower-case x, commas and dots once spaces are gone;
		 // for example, "3,,4 xx5" returns "3,4 x5".
		 Pattern chkTextPattern = Pattern.compile("^[0-9x,.]{0,}$");
		 Matcher chkTextMatcher = chkTextPattern.matcher(chkText);
		 
		 if(chkTextMatcher.find())
		 {			
			String isNumStr = chkText.toLowerCase().replace(",", "").replace("x", "").replace(".", "");
			boolean isNum = isNumeric(isNumStr);
			
			if(isNum)
			{
				// The returned text keeps single spaces and only collapses repeated spaces,
				// commas, x's and dots; text that fails the checks gives the empty string.
				String chkText2 = rawtext.toLowerCase().replaceAll("\\s{2,}", " ").replaceAll("[,]{2,}", ",").replaceAll("[x]{2,}", "x").replaceAll("[.]{2,}", ".");
				return chkText2;
			}
		 }
		 return "";
	}
	
	public static String Category(String rawtext) {
		String deleteBlankText = rawtext.replace(" ", "");
		String categoryText = deleteBlankText;
		 
		Pattern categoryTextPattern = Pattern.compile("[0-9]{1}");
		Matcher categoryTextMatcher = categoryTextPattern.matcher(categoryText);
		
		// Requires at least one digit anywhere; the whole space-free text then goes to getType,
		// and the category's string form is returned, or the empty string on failure.
		if(categoryTextMatcher.find())
		{
			Category cat;
			
			try {
				cat = Category.getType(categoryText);
				return cat.toString();
			} catch(Exception e) {
				log.trace("Category.getType : " + e.getMessage());
				e.printStackTrace();
			}	
		} 
		
		return "";
	}
	
	public static int PositionDistance(String rawtext) {
		// distance part of the position; 0 for SA, -2 for AX, -1 if missing
		
		Pair<String, Category> result = Position(rawtext);
		// Re-splits Position's result: "L 18-10" becomes L, 18 and 10, so index 2 is the distance
		// and index 1 the direction.
		String[] splits = result.getK().replace(" ", "-").split("-");
		
		if(splits.length >= 2 && splits[1].compareToIgnoreCase("SA") == 0)
			return 0;
		else if(splits.length >= 2 && splits[1].compareToIgnoreCase("AX") == 0)
			return -2;
		else if(splits.length < 3)
			return -1;
		
		String distance = splits[2];
		String onlyNum = "\\D{1,}";
		distance = distance.replaceAll(onlyNum, "");	
		
		// A distance part with no digits also gives -1.
		if(distance.isBlank())
			return -1;
		
		return Integer.parseInt(distance);
	}
	/**
	 * Returns the direction number from the normalised position, with 0 for SA, -2 for AX and -1
	 * when the part is missing or unparsable.
	 */
	public static int PositionDir(String rawtext) {
		Pair<String, Category> result = Position(rawtext);
		String[] splits = result.getK().replace(" ", "-").split("-");
		
		if(splits.length < 2)
			return -1;
		
		String dir = splits[1];
		if(dir.compareToIgnoreCase("SA") == 0)
			return 0;
		else if(dir.compareToIgnoreCase("AX") == 0)
			return -2;

		String onlyNum = "\\D{1,}";
		dir = dir.replaceAll(onlyNum, "");
				
		if(dir.isBlank())
			return -1;
				
		try {
			return Integer.parseInt(dir);
		} catch(NumberFormatException e) {
			log.trace("PositionDir : " + e.getMessage());
			return -1;
		}
	}
	
	public static Pair<String, Enums.Category> Position_test(String rawtext) {
		// Token-based variant of Position: after upper-casing it splits on runs of spaces and
		// hyphens, so "L 18-10-4C" gives L, 18, 10 and 4C.
		String[] positions = rawtext.trim().toUpperCase().split("[\\s\\-]+", -1);
		
		log.trace("Position parsing : ");
		for(String p1 : positions)
			log.trace(p1 + ",");
		
		if(positions.length < 2)
			return new Pair<String, Category>(rawtext, Category.C0);
		
		// The first token is taken whole as the side, without checking that it is L or R.
		String strLr = positions[0];
		String dir = positions[1];
		String distance = "";
		String category = "";
		
		// SA and AX must be separate tokens here, and the token after them is the category.
		if(dir.compareTo("SA") == 0 || dir.compareTo("AX") == 0)
		{
			if(positions.length >= 3)
				category = positions[2];
		}
		else
		{
			if(positions.length >= 3)
				distance = positions[2];
			if(positions.length >= 4)
				category = positions[3];
		}

		Category c = Category.C0;
		if(!category.isBlank())
		{
			// 4A/4B/4C...
			ArrayList<String> allowNotNumCategory = new ArrayList<>();
			allowNotNumCategory.add("4A");
			allowNotNumCategory.add("4B");
			allowNotNumCategory.add("4C");
			
			boolean allowDataChk = allowNotNumCategory.contains(category);
			String onlyNum = "\\D{1,}";
			if(!allowDataChk) {
				category = category.replaceAll(onlyNum, "");
			}
				
			try {
				c = Category.getType(category);	 
			} catch(Exception e) {
				log.trace("Category.getType : " + e.getMessage());
				e.printStackTrace();
			}	
		}
		
		if(dir.compareTo("SA") == 0)
		{
			String filteredPosition = (strLr + " SA");
			return new Pair<String, Enums.Category>(filteredPosition.toUpperCase(), c);
		}
		else if(dir.compareTo("AX") == 0)
		{
			String filteredPosition = (strLr + " AX");
			return new Pair<String, Enums.Category>(filteredPosition.toUpperCase(), c);
		}
		
		String onlyNum = "\\D{1,}";
		dir = dir.replaceAll(onlyNum, "");
		distance = distance.replaceAll(onlyNum, "");

		// Unless both direction and distance contain digits, the raw text returns with C0,
		// dropping any parsed category.
		if(dir.isBlank() || distance.isBlank())
			return new Pair<String, Category>(rawtext, Category.C0);
		
		String filteredPosition = (strLr + " " + dir + "-" + distance);
		return new Pair<String, Enums.Category>(filteredPosition.toUpperCase(), c);
	}
	
	public static Boolean IsPositionSA(String rawtext) {
		//pattern with SA
		Pattern positionSAPattern = Pattern.compile("(?i)[LR]{1}\\s{0,}(?i)SA");
		// Runs on the raw text and finds the pattern anywhere, with optional spaces between side
		// and SA; the AX check below works the same way.
		Matcher positionSAMatcher = positionSAPattern.matcher(rawtext);
		
		return positionSAMatcher.find();
	}
	public static Boolean IsPositionAX(String rawtext) {
		//pattern with AX
		Pattern positionAXPattern = Pattern.compile("(?i)[LR]{1}\\s{0,}(?i)AX");
		Matcher positionAXMatcher = positionAXPattern.matcher(rawtext);
		
		return positionAXMatcher.find();
	}

}
