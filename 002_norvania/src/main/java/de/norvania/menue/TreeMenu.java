/*
 * Holds a tree menu as a flat list of items whose depth is their count of leading spaces, and
 * tracks which items are shown and expanded. addMenuItem, called directly or by load, drops items
 * outside the access level, links each item to its parent and numbers it like 2.5.1. The click
 * methods open or close branches by scanning forward from the clicked item. getMenuStatus and
 * setMenuStatus turn the flags into a '#'-separated string and back.
 */
package de.norvania.menue;

import de.norvania.util.HelperExtract;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public class TreeMenu
{
	/**
	 * An item with exactly this text is kept hidden, never becomes a branch and is skipped when
	 * its parent opens.
	 */
	public final static String ACCESS_PLACEHOLDER = "ALLOW_ACCESS";

	/**
	 * Depth given to placeholders. The per-depth arrays hold MAX_DEPTH+1 entries, so no item may
	 * be indented deeper than this.
	 */
	private final static int MAX_DEPTH = 10; 

	private Vector vecItems = null;
	/**
	 * Depth of the last added item.
	 */
	private int intCurrentDepth = -1;
	/**
	 * For each depth, the index of the branch whose children are being added.
	 */
	private int[] intParentStack = null;
	/**
	 * Running item count per depth, from which numbering strings are built.
	 */
	private int[] intSubmenuCounter = null;	
	private int intLastClicked = 0;
	private int intAccessLevel = 0;


	public TreeMenu()
	{
		init();
	}

	public void addMenuItem(String strDisplay, 
			int intLevelMin, int intLevelMax, 
			Object objAction, String strIconFile)
	{
		// comments: simulate ; comment	
		if (strDisplay.trim().startsWith(";"))
			return;

		// check access permission/level
		if (intAccessLevel < intLevelMin || intAccessLevel > intLevelMax)			return;
		
		TreeMenuItem mi = new TreeMenuItem();


		// '  Hitlisten' has depth 2.
		while (mi.intIndentation < strDisplay.length() && strDisplay.charAt(mi.intIndentation)==' ')	 
			mi.intIndentation++;

		mi.strDisplay = strDisplay.trim();
		mi.objAction = objAction;
		mi.strIconFile = strIconFile;

		mi.isVisible = (mi.intIndentation == 0);

		mi.intIdx = vecItems.size();
		mi.intAccessLevelMin = intLevelMin;
		mi.intAccessLevelMax = intLevelMax;

		
		// handle 'ACCESS_PLACEHOLDER'
		boolean blnPlaceHolder = mi.strDisplay.equals(ACCESS_PLACEHOLDER);
		if (blnPlaceHolder){
			mi.isVisible=false;
			mi.intIndentation=TreeMenu.MAX_DEPTH;
		}

		// check if BranchNode
		if (mi.intIndentation > intCurrentDepth && !blnPlaceHolder)
		{
			intParentStack[mi.intIndentation] = vecItems.size()-1;

			getMenuItem(vecItems.size()-1).isBranchNode = true;
		}
		mi.intParent = intParentStack[mi.intIndentation];

 
		// set Numeration
		if (mi.intIndentation < intCurrentDepth && intCurrentDepth > 0)
		{
			// Stepping back up restarts the deeper counters, so the next sub-branch numbers from
			// 1.
			for (int i=mi.intIndentation+1; i<=intCurrentDepth; i++)		 intSubmenuCounter[i]=0;		
		}
		intSubmenuCounter[mi.intIndentation]++;

		mi.strNumeration="";
		// Joins the nonzero counters up to this depth. In main, Shop is 2, its fifth child
		// Auswertungen is 2.5 and Hitlisten is 2.5.1; Administration, after the reset above, is 3.
		for (int i=0; i<mi.intIndentation+1; i++)
		{
			if (intSubmenuCounter[i]!=0)
				mi.strNumeration+=intSubmenuCounter[i]+".";
		}
		// The string is never empty, since this depth's counter was just raised.
		mi.strNumeration = mi.strNumeration.substring(0,mi.strNumeration.length()-1);

		// set isLast of the predecessor
		if (vecItems.size() > 0) 
		{
			// The predecessor stays last only if the depth changes.
			if (mi.intIndentation != intCurrentDepth)
				getMenuItem(vecItems.size()-1).isLast = true;
			else
				getMenuItem(vecItems.size()-1).isLast = false;
		}
		mi.isLast = true;

		intCurrentDepth = mi.intIndentation;
		vecItems.addElement(mi);
	}  

	/**
	 * Direction -1 closes, 0 toggles and 1 opens. The index is recorded even for a leaf, which
	 * then stays unchanged.
	 */
	private void click(int idx, int intDirection)
	{
		intLastClicked=idx;

		TreeMenuItem mi = getMenuItem(idx);

		if (!mi.isBranchNode) return;

		switch (intDirection)
		{
		case -1:	mi.isOpen = false;	break;

		case 0:		mi.isOpen= !mi.isOpen;	break;

		case 1:		mi.isOpen = true;	break;
		}

		boolean blnOpen = mi.isOpen;
		int intParent = mi.intParent;
		int intIndent = mi.intIndentation;

		if (blnOpen)
		{
			// open child
			for (int i=idx+1; i<vecItems.size(); i++)
			{
				mi = getMenuItem(i);

				// check access rights
				if (intAccessLevel < mi.intAccessLevelMin || intAccessLevel > mi.intAccessLevelMax || mi.strDisplay.equals(ACCESS_PLACEHOLDER) )
					continue;

				// Only direct children are shown, with leaves marked open and branches closed. The
				// scan ends at the next item of the clicked depth, so opening Shop in main shows
				// indices 2 to 6.
				if (mi.intIndentation == intIndent+1)
				{
					mi.isVisible=true;
					mi.isOpen = !mi.isBranchNode;
				}

				if (mi.intIndentation == intIndent) break;
			}
		}
		else
		{
			// close child
			for (int i=idx+1; i<vecItems.size(); i++)
			{
				mi = getMenuItem(i);

				// Hides and closes every following deeper item.
				if (mi.intIndentation <= intIndent) break;

				mi.isVisible=false;
				mi.isOpen=false;
			}
		}  

	}

	public void clickClose(int idx)
	{
		click(idx,-1);	
	}

	public void clickOpen(int idx)
	{
		click(idx,1);	
	}

	public void clickToggle(int idx)
	{
		click(idx,0);	
	}


	/**
	 * Shows only top-level items, closes all of them and resets the clicked index to 0.
	 */
	public void closeAll()
	{
		for (int i=0; i<size(); i++)
		{
			TreeMenuItem mi = getMenuItem(i);

			mi.isVisible=true;
			if (mi.intIndentation>0)		mi.isVisible = false;
			mi.isOpen=false;
		}

		intLastClicked=0;
	}

	public void dump()
	{
		TreeMenuItem mi;

		StringBuffer strb = new StringBuffer();

		strb.append("Items: "+vecItems.size()+"\n");

		for (int i=0; i<vecItems.size(); i++)
		{
			mi = (TreeMenuItem) vecItems.elementAt(i);

			strb.append(i+": "+mi.toString());
		}
		System.out.println(strb.toString());
	}


	public int getAccessLevel()
	{
		return intAccessLevel;
	}

	public int getClickedMenuIndex()
	{
		return intLastClicked;
	}


	public String getClickedMenuName()
	{
		return getMenuItem(intLastClicked).strDisplay;
	}

	public String getClickedMenuNumber()
	{
		return getMenuItem(intLastClicked).strNumeration;
	}


	public String getClickedMenuPath()
	{
		String [] s = getClickedMenuPathList();

		StringBuffer strb = new StringBuffer();

		for (int i=0; i<s.length; i++)
		{
			strb.append(s[i]);
			if (i < s.length-1)
				strb.append(" / ");
		}

		return strb.toString();
	}


	public String [] getClickedMenuPathList()
	{
		Vector v = new Vector();
		StringBuffer strb = new StringBuffer();
		String strCurrentLevel = getMenuItem(intLastClicked).strNumeration;

		// Matches numbering prefixes that end in a dot: for 2.5.1, the prefixes '2.', '2.5.' and
		// '2.5.1.' find Shop, Auswertungen and Hitlisten.
		for (int num=0; num<strCurrentLevel.length(); num++)
		{
			for (int i=0; i<size(); i++)
			{
				TreeMenuItem mi = getMenuItem(i);
				if ((mi.strNumeration+".").equals( (strCurrentLevel+".").substring(0,num+2)))
					v.addElement(mi.strDisplay);
			}
		}

		String [] s = new String[v.size()];
		v.copyInto(s);
		return s;
	}

	public TreeMenuItem getMenuItem(int idx)
	{
		// An out-of-range index yields a new detached item with a marker text instead of an
		// exception.
		if (idx < 0 || idx >= vecItems.size())
		{
			TreeMenuItem mi = new TreeMenuItem();
			mi.strNumeration = "0.0.0.0";
			mi.strDisplay = "illegal index '"+idx+"'";
			return mi;
		}

		return (TreeMenuItem) vecItems.elementAt(idx);
	}

	/**
	 * Holds the access level, the clicked index, then a visible and an open flag per item, each
	 * ended by '#'. For example, '0#1#1#0#' stands for one shown, closed item.
	 */
	public String getMenuStatus()
	{
		StringBuffer strb = new StringBuffer();

		strb.append(intAccessLevel);
		strb.append("#");
		strb.append(intLastClicked);
		strb.append("#");


		for (int i=0; i<size(); i++)
		{
			TreeMenuItem mi = getMenuItem(i);
			strb.append(mi.isVisible?"1":"0");
			strb.append("#");
			strb.append(mi.isOpen?"1":"0");
			strb.append("#");
		}

		return strb.toString();
	}

	private void init()
	{
		reset();
	}

	public boolean load(File fl)
	{
		BufferedReader br=null;

		// The menu is cleared first, so a missing file leaves it empty.
		reset();

		if (!fl.exists())	return false;

		try
		{
			String strBuffer=null;
			br=new BufferedReader(new FileReader(fl));

			while ((strBuffer=br.readLine()) != null)
			{
				// skip empty lines
				if (strBuffer.trim().length()==0)	continue;

				// skip comment lines
				if (strBuffer.startsWith("#") || strBuffer.startsWith(";"))					continue;

				// data
				StringTokenizer strt = new StringTokenizer(strBuffer,"%#$\t",true);
				// Line format: display text, then an optional '%' level range (one number means
				// max 999), a '$' icon field and a '#' action field. Without '%' the range stays 0
				// to 0.
				String strMenu = strt.nextToken();
				int intLevelMin=0;
				int intLevelMax=0;
				String strLevel="";
				String strAction=null;
				String strIcon=null;

				String strTmp=null;

				while (strt.hasMoreTokens())
				{
					strTmp = strt.nextToken();
					if (strTmp.startsWith("%"))
					{
						// Passing a delimiter set also adds space and keeps that set for the rest
						// of the line.
						strLevel=strt.nextToken("%#$\t ");
						if (strLevel.indexOf("-")!=-1)
						{
							intLevelMin=HelperExtract.getNumeric(HelperExtract.getLeft(strLevel,"-"),0);
							intLevelMax=HelperExtract.getNumeric(HelperExtract.getRight(strLevel,"-"),999);
						}
						else
						{
							intLevelMin=HelperExtract.getNumeric(strLevel,0);
							intLevelMax=999;
						}
					}
					if (strTmp.startsWith("$"))
					{
						strIcon=strt.nextToken("%#$\t ");	
					}
					if (strTmp.startsWith("#"))
					{
						strAction=strt.nextToken("%#$\t ");	
					}
				}

				addMenuItem(strMenu,intLevelMin,intLevelMax,strAction, strIcon);
			}

		}
		catch (IOException ex){
			return false;
		}
		finally
		{
			try {br.close();}catch (Throwable ex){}
		}
		return true;
	}


	public static void main(String[] argv)
	{
		TreeMenu menue = new TreeMenu();

		menue.addMenuItem("Startseite",0,0,null,null);
		menue.addMenuItem("Shop",0,0,null,null);
		menue.addMenuItem(" Datenupload",0,0,null,null);
		menue.addMenuItem(" Sperren",0,0,null,null);
		menue.addMenuItem(" Freigeben",0,0,null,null);
		menue.addMenuItem(" Bestellungen",0,0,null,null);
		menue.addMenuItem(" Auswertungen",0,0,null,null);
		menue.addMenuItem("  Hitlisten",0,0,null,null);
		menue.addMenuItem("   ..nach Umsatz",0,0,null,null);
		menue.addMenuItem("   ..nach Positionen",0,0,null,null);
		menue.addMenuItem("   ..nach Bestellungen",0,0,null,null);
		menue.addMenuItem("Administration",0,0,null,null);
		menue.addMenuItem(" Shopstatus",0,0,null,null);
		menue.addMenuItem("Abmelden",0,0,null,null);

		menue.closeAll();
		menue.clickOpen(1);

		menue.setMenuStatus(menue.getMenuStatus());

		menue.clickOpen(6);

		menue.setMenuStatus(menue.getMenuStatus());

		menue.dump();
	}

	/**
	 * Shows and opens every item, placeholders included.
	 */
	public void openAll()
	{
		for (int i=0;i<size(); i++)
		{
			TreeMenuItem mi = getMenuItem(i);
			mi.isVisible=true;
			mi.isOpen=true;
		}	
	}

	public void reset()
	{
		// Keeps the access level, which addMenuItem and click go on reading.
		vecItems = new Vector();
		intCurrentDepth = 0;
		intParentStack = new int[11];
		intSubmenuCounter = new int[11];
		intLastClicked=0;

	}

	public void setAccessLevel(int i)
	{
		intAccessLevel = i;
	}

	public void setClickedMenuIndex(int i)
	{
		intLastClicked=i;
	}

	public void setMenuStatus(String s)
	{
		int intLastAccessLevel=0;

		// Empty or malformed input leaves everything closed.
		closeAll();

		if (s==null || s.length()==0)		return;

		StringTokenizer strt = new StringTokenizer(s,"#");

		try
		{
			intLastAccessLevel = Integer.parseInt(strt.nextToken());
			intLastClicked = Integer.parseInt(strt.nextToken());

			for (int i=0; i<size(); i++)
			{
				TreeMenuItem mi = getMenuItem(i);
				mi.isVisible = strt.nextToken().equals("1");
				mi.isOpen = strt.nextToken().equals("1");
			}
		}
		catch( Throwable e)
		{
			// bad data
			closeAll();
		}

		// A status from another access level is dropped, since items are filtered by access level
		// and their positions may differ.
		if (intLastAccessLevel != intAccessLevel)
			closeAll();
	}

	public int size()
	{
		return vecItems.size();
	}

	public String toString()
	{
		TreeMenuItem mi;

		StringBuffer strb = new StringBuffer();

		strb.append("Items: "+vecItems.size()+"\n");

		for (int i=0; i<vecItems.size(); i++)
		{
			mi = (TreeMenuItem) vecItems.elementAt(i);

			strb.append(i+": "+mi.toString());
		}

		return strb.toString();
	}

}
