/*
 * Guards long-running work against the request's time budget: callers invoke ensureCondition at
 * checkpoints, and it aborts with a timeout page error once no time is left, while NO_OP never
 * aborts.
 */
package xmlutil;

import request.RequestContext;

import com.syvifen.data.Page;

import lombok.SneakyThrows;

public class TimeoutCheck
{
    public final RequestContext condition;
    
    public static final TimeoutCheck NO_OP=new TimeoutCheck(RequestContext.DEFAULT)
    {
        @Override
        public final void ensureCondition()
        {
            // no-op
        }  
    };

    public TimeoutCheck(RequestContext condition)
    {
        this.condition = condition;
    }

    @SneakyThrows
    public void ensureCondition() 
    {
        if (! condition.hasTimeLeft())
        {
            throw new Page.PageError(Page.ErrorType.TimeoutException);
        }
    }
}
