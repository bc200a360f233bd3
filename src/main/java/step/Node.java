package step;

public interface Node {

	String format(boolean verbose);
}
