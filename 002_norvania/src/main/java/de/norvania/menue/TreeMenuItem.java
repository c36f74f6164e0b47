package de.norvania.menue;

/**
* Model for a node (or leave) of a treeview.<BR>
* Works hand in hand with {@link MenueHtml}.
*/
public class TreeMenuItem {

  /**
  * for internal use: index in items
  */
  public int intIdx=0;
  /**
  * Documenting/overview numbering, shown on the left hand side of the menu. Real example: 1.2.5
  */
  public String strNumeration=null;
  /**
  * Displaytext for the item
  */
  public String strDisplay=null;
  /**
  * Action of this menu item (i.e. the program to call)
  */
  public Object objAction=null;
  /**
  * Name of icon (without path). Existence of file "strIconFile".{@link MenueHtml#aryStrExt}
  * determines which kind of node (Item, Branch, Item - Last, Branch - Last), default "item". See e.g. item-16x16.gif
  */
  public String strIconFile=null;
  /**
  * indentation level of this treeitem. 1 = first level.
  */
  public int intIndentation=0;
  /**
  * index of parent item; 0 for none
  */
  public int intParent=0;
  /**
  * true, is a branchnode
  */
  public boolean isBranchNode=false;
  /**
  * true, is the last node in a section
  */
  public boolean isLast=false;
  /**
  * true, must be shown
  */
  public boolean isVisible=false;
  /**
  * true, is expanded view
  */
  public boolean isOpen=false;
  /**
  * minumum access level of current user
  */
  public int intAccessLevelMin=0;
  /**
  * maximum access level of current user
  */
  public int intAccessLevelMax=0;

  /******************************** toString ***********************************/
// ------------------------- toString
  /**
  * Displays content of TreeMenuItem
  */
  public String toString() {
   // Builds a one-line debug dump in field order, e.g. "Idx=3, Number=1.2.5, Text=..., Access=0/9,
   // ...". Null strings print as "null".
   StringBuffer   strb = new StringBuffer();

   strb.append (new StringBuffer("Idx=")       .append(intIdx      ).toString());
   strb.append (", ");
   strb.append (new StringBuffer("Number=")    .append(strNumeration         ).toString());
   strb.append (", ");
   strb.append (new StringBuffer("Text=")      .append(strDisplay  ).toString());
   strb.append (", ");
   strb.append (new StringBuffer("Indent=")    .append(intIndentation        ).toString());
   strb.append (", ");
   strb.append (new StringBuffer("Visible=")   .append(isVisible             ).toString());
   strb.append (", ");
   strb.append (new StringBuffer("Access=")    .append(intAccessLevelMin)
                                                .append("/")
                                                .append(intAccessLevelMax).toString());
   strb.append (", ");
   strb.append (new StringBuffer("Open=")      .append(isOpen                ).toString());
   strb.append (", ");
   strb.append (new StringBuffer("Parent=")    .append(intParent             ).toString());
   strb.append (", ");
   strb.append (new StringBuffer("Branchnode=").append(isBranchNode          ).toString());
   strb.append (", ");
   strb.append (new StringBuffer("Last=")      .append(isLast                ).toString());
  
   return strb.toString();
  }
  
}
