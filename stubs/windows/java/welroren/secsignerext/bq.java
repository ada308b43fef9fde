// A stand-in for the outside class welroren.secsignerext.bq: only the constructor WinTools calls.
package welroren.secsignerext;

public class bq
{
	public bq() {
	}
}
