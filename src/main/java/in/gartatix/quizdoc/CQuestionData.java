package in.gartatix.quizdoc;

/**
 * One question of a quiz; the controller keeps the list of them.
 */
public class CQuestionData {
}
