/*
 * Question-like item: text, quiz answers, small and large images, and a linked info id.
 */
package de.selnelin.app.model;

public interface Answerable extends Id {
    String getText();

    boolean isQuiz();

    String getAnswerWrong();

    String getAnswerCorrect();

    String getImgS();

    String getImgL();

    Long getInfoId();
}
