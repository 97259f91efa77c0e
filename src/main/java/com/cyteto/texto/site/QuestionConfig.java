/*
 * Holds one optional pre-prompt string, with a toString that shows at most its first 50
 * characters.
 */
package com.cyteto.texto.site;

public class QuestionConfig {

  private String prePrompt;

  public String getPrePrompt() {

    return prePrompt;
  }

  public void setPrePrompt( String prePrompt ) {
    this.prePrompt = prePrompt;
  }

  @Override
  public String toString() {

    // "..." is appended even to shorter values, and null prints as prePrompt='null'.
    return "QuestionConfig{" +
        "prePrompt='" + (prePrompt != null ? prePrompt.substring( 0, Math.min( 50, prePrompt.length() ) ) + "..." : null) + '\'' +
        '}';
  }

}
