/*
 * Dispatches a call from page script to a registered Java API object by reflection. It looks up
 * the descriptor on the owning injector and rejects unknown APIs or disallowed methods. It then
 * decodes the JSON argument array held in args[3], coerces each argument to the method's generic
 * parameter type, and invokes the method. Every failure surfaces as an ApiException, and the
 * underlying message is passed on only for non-runtime causes.
 */
package api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import app.reflect.ReflectionUtils;
import app.ui.BrowserManager;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApiInvoker
{
	private static final Logger	  log	  = LoggerFactory.getLogger(ApiInvoker.class);
	private static final ReflectionUtils	cache	= new ReflectionUtils();
	private final ScriptInjector	owner;
	private final String apiName;
	private final Object[] args;
	private final String methodName;

	ApiInvoker(ScriptInjector owner, String apiName, Object[] args, String methodName)
	{
		this.owner = owner;
		this.apiName = apiName;
		this.args = args;
		this.methodName = methodName;
	}

	@SneakyThrows
	public Object invoke()
	{
		try
		{
			final ApiDescriptor api = owner.getApi(apiName);
			// A null allowed set permits every method name; otherwise only the listed names may be
			// called.
			if ( api == null || api.allowed != null && !api.allowed.contains(methodName) )
			{	
				log.warn("No such api {}", apiName);
				return null;
			}

			Object obj = api.api.get();
			Method m = cache.methods.getUnchecked(new ReflectionUtils.CacheKey(obj.getClass(), methodName));

			Object[] inputs;


			// With exactly three entries no JSON payload follows, so the method receives no
			// arguments.
			if ( args.length == 3 )
			{
				inputs = new Object[ 0 ];
			}
			else if ( args[3] instanceof String )
			{
				inputs = BrowserManager.getJsonCodec().parseAs((String) args[3], Object[].class);
			}
			else
			{
				throw new ApiException("Bad input");
			}

			int length = m.getParameterTypes().length;
			if ( length != inputs.length ){
				throw new ApiException("Wrong number of arguments: "+ BrowserManager.getJsonCodec().toJson(args));
			}

			for ( int i = 0; i < length; i++ )
			{
				Class<?> cl = m.getParameterTypes()[ i ];

				if ( inputs[ i ] != null )
				{
					if ( cl == String.class || cl == Number.class || cl == Boolean.class )
					{
						// passed on as given
					}
					else if ( inputs[ i ] instanceof String && cl != Object.class && cl != UUID.class && (!cl.isEnum()) )
					{
						// A string bound for any other type is parsed as JSON into that generic
						// type. Object, UUID and enum targets go through convertType instead.
						inputs[ i ] = BrowserManager.getJsonCodec().parseString((String) inputs[ i ], null, m.getGenericParameterTypes()[ i ]);
					}
					else
					{
						inputs[ i ] = BrowserManager.getJsonCodec().convertType(inputs[ i ], m.getGenericParameterTypes()[ i ]);
					}
				}
			}

			try
			{
				return m.invoke(obj, inputs);
			} catch (RuntimeException e)
			{
				log.error("ERROR", e);
				throw new ApiException("Unexpected error.");
			}
			catch ( Throwable e )
			{
				// Unwrap the reflection and future wrappers so the log and the message show the
				// real cause. For example, an ExecutionException inside an
				// InvocationTargetException yields its own cause.
				Throwable cause = e;
				if (e instanceof InvocationTargetException)
					cause = ((InvocationTargetException) cause).getTargetException();
				if (cause instanceof ExecutionException)
					cause = cause.getCause();
				log.error("ERROR", cause);				
				throw new ApiException(cause.getMessage() != null && !(cause instanceof RuntimeException) ?cause.getMessage() :"Unexpected error.");
			}

		}
		catch ( ApiException e )
		{
			throw e;
		}
		catch ( Throwable e )
		{
			log.error("Exception", e);
			throw new ApiException("Unexpected error.");
		}
	}
}
