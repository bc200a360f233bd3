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
        final boolean timeout = ! condition.hasTimeLeft();
        if (timeout)
        {
            final Page.ErrorType timeoutException = Page.ErrorType.TimeoutException;
            throw new Page.PageError(timeoutException);
        }
    }
}
