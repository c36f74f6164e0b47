/*
 * Holds one token of a quality-ranked header list with its rank (default 1), printed as
 * token;q=rank, e.g. gzip;q=0.5.
 */
package net.welvora.httpd.request;

public class
QualityRanking {

  public double dblRank = 1;
  public String      strToken = "";

  public QualityRanking() {}
  public QualityRanking(String strToken, double dblRank) { this.strToken = strToken; this.dblRank = dblRank; }

  public String toString() {
    return strToken+";q="+String.valueOf(dblRank);
  }

}
