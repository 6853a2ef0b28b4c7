package at.allaza.clustering.functions;

/**
 * Whether a lower or a higher value of an evaluation function is better.
 */
public enum EvaluationFunctionType
{
	MINIMIZE,
	MAXIMIZE
}
