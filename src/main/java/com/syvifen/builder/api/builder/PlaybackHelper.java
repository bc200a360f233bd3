/*
 * Replays recorded browser actions in the builder's browser. Both playback overloads prepare a
 * list of actions, either by filling recorded actions with input values or by building one
 * page-change URL. applyCredentials may prepend login actions, and startPlayback resets the
 * browser and navigates to the first action's URL asynchronously. sendPlayback hands the remaining
 * list to the page script, which reports progress back through updateActions. The fields actions
 * (non-null while playing), pendingCount, currentUrl and onFinished are shared by these steps, and
 * finish re-enables the browser and runs the completion callback.
 */
package com.syvifen.builder.api.builder;

import dates.DateFormatter;
import util.UrlUtils;
import app.ui.BrowserManager;
import app.codec.KsonIo;
import publish.PublishRequestBuilder;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.syvifen.builder.data.ResultField;
import com.syvifen.builder.data.UncompiledWebQueryBrowserAction;
import com.syvifen.builder.data.WQRequest;
import com.syvifen.publish.utils.data.Credentials;
import com.syvifen.scraper.data.BrowserAction;
import com.syvifen.scraper.data.DataType;

import java.beans.ConstructorProperties;
import java.util.Collections;
import java.util.List;
import java.util.Map;


public class PlaybackHelper {
	/**
	 * Used only by finish, so that the completion callback is run and cleared by one thread at a
	 * time.
	 */
	private final Object lock = new Object[0];

	private List<UncompiledWebQueryBrowserAction> actions;
	private final BuilderApi api;
	private Runnable onFinished;
	/**
	 * Set by applyCredentials to the number of original actions, plus one when a page change is
	 * re-added, or to -1 when there is no login. For example, 2 login actions followed by 3
	 * actions starting with a page load give a list of 6 and a count of 4. updateActions clears
	 * the wizard's requests when the remaining list shrinks to 4.
	 */
	private int pendingCount;
	private String currentUrl;

	@ConstructorProperties("api")
	public PlaybackHelper(BuilderApi api) {
		this.api = api;
	}

	public boolean isPlaying() {
		return actions != null;
	}

	/**
	 * Receives the action just performed and the list still to run. The order matters: first the
	 * request-clearing check and the empty-list check run, then the action is forwarded. Only then
	 * is the list stored, and playback finishes when that list ends up null.
	 */
	public void updateActions( UncompiledWebQueryBrowserAction action, List<UncompiledWebQueryBrowserAction> actions ) {
		if ( actions != null ) {
			int size = actions.size();
			if ( size == pendingCount ) {
				// Clean up the requests array if the last of the actions if processed
				clearRequests();
			}

			// Treat an empty list as finished, so that we stop playback below.
			if ( size == 0 ) {
				// This assigns the parameter, so the field is set to null further down and finish
				// runs.
				actions = null;
			}
		}

		if ( action != null ) {
			// A JavaScript toggle is applied directly to the builder tab, and page loads are not
			// forwarded. Every other action is pushed as a JSON WQRequest onto the wizard's
			// window.requests array, if that array exists.
			if ( action.getType() == BrowserAction.Type.SET_JAVASCRIPT_ENABLED ) {
				api.getBuilderTab().setBrowserEnabled( (Boolean) action.getValue() );
			}
			else if ( action.getType() != BrowserAction.Type.PAGE_LOAD ) {
				// Add the uncompiled web query action for playback in the scraper
				WQRequest request = new WQRequest();
				request.setAction( action );
				api.evaluateInWizard( "if ( window.requests != null ) window.requests.push(" + BrowserManager.getJsonCodec().toJson( request ) + ")" );
			}
		}

		this.actions = actions;

		if ( actions == null ) {
			finish();
		}
	}

	/**
	 * Tells the page script to stop and re-enables the browser, but does not call finish, so
	 * onFinished is not run here.
	 */
	public void stopPlayback() {
		api.evaluateInBrowser( api.scriptFunctionName( "syvifen_stopPlayback" ) + "()" );
		api.getBrowserHelper().setBrowserEnabled( true );
		this.actions = null;
	}

	/**
	 * Fills each action that names an input with the value from inputs, changing the given actions
	 * in place. When inputs is null, the actions are left as recorded.
	 */
	public void playback( List<UncompiledWebQueryBrowserAction> actions, Map<String, Object> inputs, String startUrl, Credentials credentials, Runnable onFinished ) {

		if ( inputs != null ) {
			Object value;
			for (UncompiledWebQueryBrowserAction action : actions) {
				if (action.getInput() != null) {
					Object input = inputs.get(action.getInput());
					if (input != null) {
						// A DATE-typed input supplied as a Number is taken as epoch milliseconds
						// and formatted with the action's own format.
						if (DataType.Type.DATE == KsonIo.parseDataType(action.getInputType()) && input instanceof Number) {
							input = DateFormatter.format(((Number) input).longValue(), action.getFormat());
						}
					}
					value = input;
					// A trailing carriage return on the recorded value is carried over to the new
					// value.
					if ( action.getValue() != null && action.getValue().toString().endsWith( "\r" ) ) {
						value = value + "\r";
					}
					action.setValue( value );
				}
			}
		}

		// These must be set before applyCredentials, which reads this list and may replace it.
		this.actions = actions;
		this.onFinished = onFinished;

		applyCredentials(credentials);

		startPlayback( startUrl );
	}

	/**
	 * When the configuration requires login, builds a new immutable list in this order: copies of
	 * the login actions with credentials filled in, an optional JavaScript toggle, an optional
	 * page change, then the original actions. Deep copies keep the stored login actions unchanged.
	 * credentials is dereferenced for any password or input-field login action.
	 */
	private void applyCredentials( Credentials credentials ) {
		// Check if this connector requires login
		if ( PublishRequestBuilder.requiresLogin( api.getUncompiledConfiguration() ) ) {
			pendingCount = actions.size();

			// Construct the new actions
			ImmutableList.Builder<UncompiledWebQueryBrowserAction> newActions = ImmutableList.builder();
			List<UncompiledWebQueryBrowserAction> loginActions = Lists.newArrayList();
			for ( UncompiledWebQueryBrowserAction loginAction : api.getUncompiledConfiguration().getLoginBrowserActions() ) {
				UncompiledWebQueryBrowserAction action = BrowserManager.getJsonCodec().deepCopy( loginAction );
				if (action.getType() == BrowserAction.Type.SET_PASSWORD) {
					String value = credentials.getPassword();
					if ( action.getValue() != null && action.getValue().toString().endsWith( "\r" ) ) {
						value += "\r";
					}
					action.setValue(value);
				}
				else if ( action.getType() == BrowserAction.Type.SET_INPUT_FIELD ) {
					String value = credentials.getUsername();
					if ( action.getValue() != null && action.getValue().toString().endsWith( "\r" ) ) {
						value += "\r";
					}
					action.setValue(value);
				}

				loginActions.add( action );
			}
			newActions.addAll( loginActions );

			// If there is a difference in JavaScript enabled state then add in the toggle command
			if ( api.getUncompiledConfiguration().isJavascriptDisabled() != api.getUncompiledConfiguration().isJavascriptDisabledForLogin() ) {
				UncompiledWebQueryBrowserAction action = new UncompiledWebQueryBrowserAction();
				action.setType(BrowserAction.Type.SET_JAVASCRIPT_ENABLED);
				action.setValue(!api.getUncompiledConfiguration().isJavascriptDisabled());
				newActions.add(action);
			}

			// If the first action is a page load, replay it as a page change after the login actions
			if ( !actions.isEmpty() && actions.get( 0 ).getType() == BrowserAction.Type.PAGE_LOAD ) {
				UncompiledWebQueryBrowserAction action = new UncompiledWebQueryBrowserAction();
				action.setType(BrowserAction.Type.PAGE_CHANGE);
				action.setValue(actions.get(0).getValue());
				newActions.add( action );

				pendingCount++;
			}

			// Add the rest of the actions
			newActions.addAll( actions );

			actions = newActions.build();
		}
		else {
			// No list size can equal -1, so updateActions never clears requests on its own in this
			// case.
			pendingCount = -1;
		}
	}

	/**
	 * Blanks the browser, clears the builder's items, switches to server mode and disables user
	 * input for the duration of playback. The first action's value must be a URL string, because
	 * the async step casts it to String and navigates there.
	 */
	private void startPlayback(final String startUrl) {
		// Clear out any existing page
		api.getBrowserHelper().aboutBlank();
		api.getBuilderTab().items.clear();

		api.getBrowserHelper().switchToServerMode( PublishRequestBuilder.requiresLogin( api.getUncompiledConfiguration() ), true);

		this.api.getBrowserHelper().setBrowserEnabled( false );

		this.currentUrl = startUrl;

		// No login actions were added
		if ( pendingCount == -1 ) {
			clearRequests();
		}

		api.runAsync( new Runnable() {
			@Override
			public void run() {
				// The field is read when the task runs, not when it is scheduled. An empty list
				// finishes playback immediately on a blank page.
				boolean complete = PlaybackHelper.this.actions.size() == 0;

				if ( complete ) {
					api.browserLocation( "about:blank" );
                    finish();
				} else {
					// First go to the first page
                    api.browserLocation((String) PlaybackHelper.this.actions.get(0).getValue());
                }
			}
		} );
	}

	private void clearRequests() {
		api.evaluateInWizard( "syvifen.clearRequests()" );
	}

	/**
	 * Builds a single page-change action from the pageUrl template: each "{name}" is replaced by
	 * the URL-encoded input for the property of that name. A missing input becomes an empty
	 * string, and DATE numbers are formatted first. Unlike the other overload, inputs must not be
	 * null here.
	 */
	public void playback( String pageUrl, List<ResultField> properties, Map<String, Object> inputs, String startUrl, Credentials credentials, Runnable onFinished ) {
		UncompiledWebQueryBrowserAction action = new UncompiledWebQueryBrowserAction();
		action.setType( BrowserAction.Type.PAGE_CHANGE );
		String value = pageUrl;
		for (ResultField property : properties) {
			Object input = inputs.get(property.getProperty());
			if (input == null) {
				input = "";
			}
			if (DataType.Type.DATE == KsonIo.parseDataType(property.getType()) && input instanceof Number) {
				input = DateFormatter.format(((Number) input).longValue(), property.getFormat());
			}
			value = value.replace( "{" + property.getProperty() + "}", UrlUtils.encode( input.toString() ) );
		}
		action.setValue(value);
		// The singleton list cannot be changed; applyCredentials replaces it with a new list when
		// login is needed.
		List<UncompiledWebQueryBrowserAction> newActions = Collections.singletonList( action );

		this.onFinished = onFinished;

		actions = newActions;

		// Add the credentials to the request, if any.
		applyCredentials(credentials);

		// Start
		startPlayback( startUrl );
	}

	/**
	 * Sends the whole remaining list and the current URL, as JSON, to the page's playback
	 * function. An empty list instead finishes playback and clears the list.
	 */
	final void sendPlayback() {
		if ( actions == null ) {
			// Not playing, so there is nothing to send.
			return;
		}
		if ( actions.size() == 0 ) {
			finish();
			actions = null;
			return;
		}
		String code = api.scriptFunctionName( "syvifen_playback" ) + "(" + BrowserManager.getJsonCodec().toJson( actions ) + "," + BrowserManager.getJsonCodec().toJson( currentUrl ) + ");";
		api.evaluateInBrowser( code );
	}

	/**
	 * Clears onFinished after running it, so the callback runs at most once per playback. If the
	 * callback throws, it stays set.
	 */
	protected final void finish() {
		synchronized (lock) {
			currentUrl = null;

			api.getBrowserHelper().setBrowserEnabled( true );

			if (onFinished != null) {
				onFinished.run();
				onFinished = null;
			}
		}
	}

}
