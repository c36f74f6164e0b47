package net.welvora.httpd.mods;

import de.norvania.util.LogContext;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;

/**
 * A module that does nothing; stands in for a module that cannot be found.
 */
public class Mod_Dummy extends Mod_Base
{
	public Mod_Dummy(Configuration cnfConfig, LogContext logContext)
	{
		super(cnfConfig, logContext);
	}

	public boolean processREQ(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES)
	{
		return false;
	}

	public boolean processRES(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES)
	{
		return false;
	}
}
