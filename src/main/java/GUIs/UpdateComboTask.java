/*
 * Runnable that refreshes analyzer.combo through updateCombo, discarding any exception the refresh
 * throws.
 */
package GUIs;

class UpdateComboTask implements Runnable {
  final   TissueAnalyzer analyzer;
  UpdateComboTask (final TissueAnalyzer analyzer) {
    this.analyzer=analyzer;
  }
  public void run (){
        try {
            analyzer.updateCombo(analyzer.combo);
        } catch (final Exception e) {
          //its ok
        }
 }
}
