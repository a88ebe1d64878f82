package com.beldevex.server.plugins.kernel.upg_procedures;

import com.beldevex.server.plugins.kernel.IdGenerator;
import com.beldevex.server.srvapi.UpgradeProcedure;

/**
 * Moves id generators past every id they may have handed out before (see
 * IdGenerator.breakGenerator).
 */
public class BreakIdGenerator extends UpgradeProcedure {
	private final IdGenerator[] m_gens;

	public BreakIdGenerator(IdGenerator[] gens) {
		m_gens = gens;
	}

	@Override
	public void run() throws Exception {
		for (IdGenerator g : m_gens)
			g.breakGenerator();
	}
}
