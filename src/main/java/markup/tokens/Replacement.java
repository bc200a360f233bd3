package markup.tokens;

public interface Replacement {

	String getUrl();
}
