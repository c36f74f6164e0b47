/*
 * Ranks QualityRanking objects by descending dblRank, so a q=1 entry sorts before a q=0.5 one, and
 * equal ranks compare as 0.
 */
package net.welvora.httpd.request;

import de.norvania.sort.Comparator;

public class
QualityComparator
  implements Comparator
{

  public int compare (Object obj1, Object obj2) {
    QualityRanking q1 = (QualityRanking) obj1;
    QualityRanking q2 = (QualityRanking) obj2;

    if (q1.dblRank == q2.dblRank) return 0;
    if (q1.dblRank >  q2.dblRank) return -1;
    return 1;
  }

}
