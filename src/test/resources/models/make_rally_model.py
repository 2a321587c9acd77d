"""Writes a tiny rally model with the interface of the app's X3D model: input [N,3,T,H,W],
outputs serve logits [N,5] and rally-end logits [N,2]. It averages the window's colour: red
frames mean a serve from top_lef, blue frames a rally end."""
import sys

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

serve = np.array([[0, 3, 0, 0, 0], [0, -3, -1, -1, -1], [0, 0, -1, -1, -1]], dtype=np.float32)
end = np.array([[0, 0], [0, -3], [0, 3]], dtype=np.float32)
graph = helper.make_graph(
    [
        helper.make_node("ReduceMean", ["input"], ["colour"], axes=[2, 3, 4], keepdims=0),
        helper.make_node("MatMul", ["colour", "serve_w"], ["serve_x"]),
        helper.make_node("Add", ["serve_x", "serve_b"], ["serve_logits"]),
        helper.make_node("MatMul", ["colour", "end_w"], ["end_x"]),
        helper.make_node("Add", ["end_x", "end_b"], ["end_logits"]),
    ],
    "rally",
    [helper.make_tensor_value_info("input", TensorProto.FLOAT, ["N", 3, "T", "H", "W"])],
    [
        helper.make_tensor_value_info("serve_logits", TensorProto.FLOAT, ["N", 5]),
        helper.make_tensor_value_info("end_logits", TensorProto.FLOAT, ["N", 2]),
    ],
    [
        numpy_helper.from_array(serve, "serve_w"),
        numpy_helper.from_array(np.array([1, -2, -4, -4, -4], dtype=np.float32), "serve_b"),
        numpy_helper.from_array(end, "end_w"),
        numpy_helper.from_array(np.array([1, -2], dtype=np.float32), "end_b"),
    ],
)
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
model.ir_version = 7
onnx.checker.check_model(model)
onnx.save(model, sys.argv[1])
